/*
 * Declares history steps for an undo context whose operation order is out of timeline: clearing
 * the sync mark of the previous operation, undoing the current operation's triggered actions, and
 * finding the next redo or previous undo operation relative to a given one.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.mdf.ITriggeredActionContainer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

public interface IOutOfTimelineOperationHistory {

    public void clearDISyncMarkOfPreviousOperation(IUndoContext context);

    public void undoOutOfTimelineTriggeredActionsOfCurrentOperation(IUndoContext context) throws ExecutionException;

    public IUndoableOperation getNextRedoOperationForOperation(IUndoableOperation operation, IUndoContext context);

    public IUndoableOperation getPreviousUndoOperationForOperation(IUndoableOperation operation, IUndoContext context);

    /**
     * Returns an ITriggeredActionContainer bound to the given context.
     */
    public ITriggeredActionContainer addDummyOperation(IUndoContext context);

}
