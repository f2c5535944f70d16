package vellavex.operationsframework.mdf;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import vellavex.operationsframework.operations.DummyOperation;
import vellavex.operationsframework.operations.TriggeredActionsHandler;

/**
 * Stands in for the previous operation of an undo context when the history has none that can take
 * triggered actions. It never enters the undo history: the history keeps it per context, and when
 * the context is redone it undoes the out-of-timeline actions it holds and is disposed.
 */
public class OutOfTimelineTriggeredActionsCollectingSubstituteOperation extends DummyOperation {

	private final IMDFUndoActionsCollector _collector;
	/**
	 * Holds actions of any collector, but the out-of-timeline methods below act only on
	 * _collector's.
	 */
	private final TriggeredActionsHandler _triggeredActions = new TriggeredActionsHandler();

	/**
	 * @param collector
	 *            the collector of the context whose triggered actions this operation holds
	 */
	public OutOfTimelineTriggeredActionsCollectingSubstituteOperation(IMDFUndoActionsCollector collector) {
		super("OutOfTimelineTriggeredActions"); //$NON-NLS-1$
		_collector = collector;
	}

	@Override
	public void addTriggeredActions(IMDFUndoActionsCollector collector, List<MDFUndoableAction> actions, boolean outOfTimeline) {
		_triggeredActions.addTriggeredActions(collector, actions, outOfTimeline);
	}

	@Override
	public List<MDFUndoableAction> removeTriggeredActions(IMDFUndoActionsCollector collector) {
		// Works for any collector, not only _collector.
		return _triggeredActions.getAndRemoveTriggeredActionsForCollector(collector);
	}

	/**
	 * Undoes the out-of-timeline actions held for the collector, newest first, and drops them.
	 *
	 * @return OK
	 */
	@Override
	public IStatus undoAndRemoveOutOfTimelineTriggeredAction(IProgressMonitor monitor, IAdaptable info) {
		// Takes only _collector's out-of-timeline actions; its other triggered actions stay.
		List<MDFUndoableAction> actions = _triggeredActions.getAndRemoveOutOfTimelineTriggeredActionsForCollector(_collector);
		if (!actions.isEmpty()) {
			// The actions go in the third argument with empty first two. An empty list skips the
			// call, so the collector is not asked to undo nothing.
			_collector.undo(Collections.emptyList(), Collections.emptyList(), actions);
		}
		// Returns OK whenever collector.undo returns normally; there is no other failure path.
		return Status.OK_STATUS;
	}

	@Override
	public void removeOutOfTimelineMarkOfTriggeredActions() {
		// Clears the marks for _collector only; the actions themselves stay held.
		_triggeredActions.clearDISyncMark(_collector);
	}

	@Override
	public void removeOutOfTimelineTriggeredActions() {
		_triggeredActions.removeOutOfTimelineTriggeredActions(_collector);
	}
}
