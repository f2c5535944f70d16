/*
 * Keeps, for each undo actions collector, the list of triggered undoable actions in the order they
 * were added. For actions added as out of timeline it also records inclusive start and end index
 * pairs into that list, so that removeOutOfTimelineTriggeredActions can later cut exactly those
 * actions out and leave the rest. The index map is created on the first out-of-timeline add and
 * set back to null by clearDISyncMark once it holds no collector.
 */
package vellavex.operationsframework.operations;

import vellavex.utilities.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

public class TriggeredActionsHandler {

	private Map<IMDFUndoActionsCollector, List<MDFUndoableAction>> _triggeredActions = new HashMap<>();
	/**
	 * Per collector, inclusive index pairs into the matching list of _triggeredActions; null until
	 * the first out-of-timeline add.
	 */
	private Map<IMDFUndoActionsCollector, List<Pair<Integer, Integer>>> _indexOfOutOfTimelineTriggeredActions = null;

	/**
	 * An empty list is ignored, so no empty range is ever recorded. The range is computed from the
	 * size before appending. Example: a collector holding 3 actions gets 2 out-of-timeline
	 * actions, so the range (3, 4) is recorded and the list grows to 5.
	 */
	public void addTriggeredActions(IMDFUndoActionsCollector collector, List<MDFUndoableAction> additionalSyncActions,
	        boolean outOfTimelineActions) {
		if (additionalSyncActions.isEmpty()) {
			return;
		}
		List<MDFUndoableAction> triggeredActionsOfCollector = _triggeredActions.get(collector);
		if (outOfTimelineActions) {
			if (_indexOfOutOfTimelineTriggeredActions == null) {
				_indexOfOutOfTimelineTriggeredActions = new HashMap<>();
			}
			List<Pair<Integer, Integer>> diSyncActionsIndex = _indexOfOutOfTimelineTriggeredActions
			        .computeIfAbsent(collector, k -> new ArrayList<>());
			int startIndex = triggeredActionsOfCollector == null ? 0 : triggeredActionsOfCollector.size();
			int endIndex = startIndex + additionalSyncActions.size() - 1;
			diSyncActionsIndex.add(new Pair<>(startIndex, endIndex));
		}
		if (triggeredActionsOfCollector == null) {
			// The list is copied, so later additions go to the handler's own list and not to the
			// caller's.
			_triggeredActions.put(collector, new ArrayList<>(additionalSyncActions));
		} else {
			triggeredActionsOfCollector.addAll(additionalSyncActions);
		}
	}

	/**
	 * Returns the stored list itself, so changes made through it change the handler's state; an
	 * empty immutable list is returned when the collector has nothing stored.
	 */
	public List<MDFUndoableAction> getTriggeredActionsForCollector(IMDFUndoActionsCollector collector) {
		List<MDFUndoableAction> triggeredActionsForCollector = _triggeredActions.get(collector);
		if (triggeredActionsForCollector == null) {
			return Collections.emptyList();
		}
		return triggeredActionsForCollector;
	}
	
	/**
	 * remove and get all triggered actions
	 * 
	 * @param collector
	 * @return all triggered actions of the collector
	 */
	public List<MDFUndoableAction> getAndRemoveTriggeredActionsForCollector(IMDFUndoActionsCollector collector) {
		// The returned list keeps its contents after the map entry is removed.
		List<MDFUndoableAction> triggeredActionsForCollector = getTriggeredActionsForCollector(collector);
		_triggeredActions.remove(collector);
		return triggeredActionsForCollector;
	}	

	public List<MDFUndoableAction> getAndRemoveOutOfTimelineTriggeredActionsForCollector(IMDFUndoActionsCollector collector) {
		List<MDFUndoableAction> triggeredActionsForCollector = _triggeredActions.get(collector);
		if (triggeredActionsForCollector == null) {
			return Collections.emptyList();
		}
		return removeOutOfTimelineTriggeredActions(collector);
	}
	
	/**
	 * Ranges are walked from last to first so that removing a later range does not shift the
	 * indices of an earlier one, and each slice is inserted at the front so the result keeps the
	 * original order. Example: list a b c d e with ranges (1, 1) and (3, 4) first yields d e and
	 * leaves a b c, then yields b d e and leaves a c.
	 */
	public List<MDFUndoableAction> removeOutOfTimelineTriggeredActions(IMDFUndoActionsCollector collector) {
		List<MDFUndoableAction> diSyncTriggeredActions = new ArrayList<>();
		List<MDFUndoableAction> triggeredActionsForCollector = _triggeredActions.get(collector);
		if (triggeredActionsForCollector != null && _indexOfOutOfTimelineTriggeredActions != null) {
			List<Pair<Integer, Integer>> indicesOfDISyncActions = _indexOfOutOfTimelineTriggeredActions.get(collector);
			if (indicesOfDISyncActions != null) {
				for (int i = indicesOfDISyncActions.size() - 1; i >= 0; i--) {
					Pair<Integer, Integer> startEndPointDISyncActions = indicesOfDISyncActions.get(i);
					// subList(int fromIndex, int toIndex)
					// toIndex is exclusive -> +1
					int fromIndex = startEndPointDISyncActions.getValue1();
					int toIndex = startEndPointDISyncActions.getValue2() + 1;
					List<MDFUndoableAction> subList = triggeredActionsForCollector.subList(fromIndex, toIndex);
					diSyncTriggeredActions.addAll(0, subList);
					// Clearing the sub list view removes those actions from the collector's stored
					// list.
					subList.clear();
					indicesOfDISyncActions.remove(i);
				}
				// drop the now empty index entry of the collector
				if (indicesOfDISyncActions.isEmpty()) {
					_indexOfOutOfTimelineTriggeredActions.remove(collector);
				}
				return diSyncTriggeredActions;
			}
		}
		return diSyncTriggeredActions;
	}	
	/**
	 * Drops only the collector's index ranges; its actions stay stored as ordinary triggered
	 * actions. The whole map goes back to null when its last collector is removed.
	 */
	public void clearDISyncMark(IMDFUndoActionsCollector collector) {
		if (_indexOfOutOfTimelineTriggeredActions != null) {
			_indexOfOutOfTimelineTriggeredActions.remove(collector);
			if (_indexOfOutOfTimelineTriggeredActions.isEmpty()) {
				_indexOfOutOfTimelineTriggeredActions = null;
			}
		}		
	}
	
}
