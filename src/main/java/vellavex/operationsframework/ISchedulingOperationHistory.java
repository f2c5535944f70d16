/*
 * Extends the Eclipse operation history with scheduling. Callables and operations are dispatched
 * and answered with a Future, so results arrive asynchronously. The operation bound to the calling
 * thread can be queried, and closeOperation ends the current operation under explicit error,
 * notification and timeout settings.
 */
package vellavex.operationsframework;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ISchedulingOperationHistory extends IOperationHistory {

    /**
     * The Future yields the callable's result, typed by the same parameter.
     */
    public <T_Result> Future<T_Result> dispatch(Callable<T_Result> callable);

    /**
     * <b>Normally this is only to be used internally. There is normally no reason to use this method
     * directly!</b>
     */
    public Future<IStatus> dispatch(IUndoableOperation operation, IProgressMonitor progressMonitor,
                    IAdaptable info);

    public IUndoableOperation getOperationForCurrentThread();

    /**
     * @deprecated don't use
     */
    @Deprecated
    public boolean hasRunningOperationForContext(IUndoContext... contexts);

    /**
     * Flags choose whether errors are thrown and triggered actions notified; the timeout is in
     * milliseconds and progress goes to the monitor.
     */
    public void closeOperation(boolean throwOnError, boolean notifyTriggeredActions, int timeOutInMs, IProgressMonitor monitor);
}
