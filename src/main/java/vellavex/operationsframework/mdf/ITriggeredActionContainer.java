package vellavex.operationsframework.mdf;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

/**
 * An operation that holds, per collector, "triggered" undo actions on top of its own ones: changes
 * made outside an operation (unlogged runs, diagram synchronization) and attached to it afterwards.
 * Triggered actions may be marked as out of the timeline; those are undone on their own before the
 * operations after them are redone.
 */
public interface ITriggeredActionContainer extends IUndoableOperation {

	/**
	 * Appends triggered actions of a collector.
	 *
	 * @param collector
	 *            the collector that recorded the actions
	 * @param actions
	 *            the actions, oldest first
	 * @param outOfTimeline
	 *            <code>true</code> if the actions are marked as out of the timeline
	 */
	public void addTriggeredActions(IMDFUndoActionsCollector collector, List<MDFUndoableAction> actions, boolean outOfTimeline);

	/**
	 * Removes all triggered actions of a collector.
	 *
	 * @param collector
	 *            the collector
	 * @return the removed actions, oldest first; empty if there were none
	 */
	public List<MDFUndoableAction> removeTriggeredActions(IMDFUndoActionsCollector collector);

	/**
	 * Undoes the triggered actions marked as out of the timeline, newest first, and drops them.
	 *
	 * @param monitor
	 *            progress monitor
	 * @param info
	 *            additional information, may be <code>null</code>
	 * @return the status of the undo
	 * @throws ExecutionException
	 *             if undoing fails
	 */
	public IStatus undoAndRemoveOutOfTimelineTriggeredAction(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	/**
	 * Keeps all triggered actions but clears their out-of-timeline marks.
	 */
	public void removeOutOfTimelineMarkOfTriggeredActions();

	/**
	 * Drops the triggered actions marked as out of the timeline without undoing them.
	 */
	public void removeOutOfTimelineTriggeredActions();
}
