package vellavex.operationsframework.operations;

import vellavex.operationsframework.IDelayedEventsCapableOperation;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * <p>
 * Operation which allows nested execution (does not clear any undo / redo stack) of operations and have a
 * clear definition of collecting execution, undo and redo as well as transaction suspension / resume.
 * </p>
 * <p>
 * Operation has to be implemented to collect each undo action and trigger the undo or redo of them in
 * reverse or following order.
 * </p>
 *
 */
public interface ICollectingCompositeOperation extends IDelayedEventsCapableOperation, ICompositeOperation {

    /**
     * Undoes the operations until the last save point.
     *
     * <p>
     * @param monitor the progress monitor to be used during the execution
     * @param keepTransactions Indicator whether the created transactions from save point to save point shall be kept inside the transaction or not.
     * @return result status for the last save point being undone.
     */
    IStatus undoUntilLastSavePoint(IProgressMonitor monitor, boolean keepTransactions);

    /**
     * Redoes the operations until the next save point, after {@link #undoUntilLastSavePoint(IProgressMonitor, boolean)}
     * has been executed.
     *
     * <p>
     * @param monitor the progress monitor to be used during the execution
     * @return result status
     */
    IStatus redoUntilNextSavePoint(IProgressMonitor monitor);

    /**
     * @return id which can be registered.
     */
    String getRegistrationUUID();

    /**
     * Registers this operation instance on the outermost transaction of the executed operation.
     * 
     * @return returns UUID of the executed operation.
     */
    String registerOnOutermost();

    /**
     * Deregisters this operation on outermost operation.
     */
    void deregisterOnOutermost();

    /**
     * Internal notification that the operation has been started.
     */
    void operationStarted();

    /**
     * Internal notification that all operations has been triggered after execution - may be used to inform about new save points.
     * @param monitor the monitor
     */
    void operationFinished(IProgressMonitor monitor);

    /**
     * @return <code>true</code> if a save point has been added at its end
     * <code>false</code> if no save point has been added.
     */
    boolean addSavePoint();

    /**
     * Undoes the collected operations.
     *
     * <p>
     * @param monitor the progress monitor to be used during the execution
     */
    void undoCollecting(IProgressMonitor monitor);

    /**
     * Notification about operations which have been undone.
     *
     * <p>
     * @param infos the operations which have been undone
     */
    void operationsUndone(List<IUndoableOperation> infos);
}
