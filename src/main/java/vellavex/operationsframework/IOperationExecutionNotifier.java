/*
 * Callback receiving an operation, the history mode it ran under, and its resulting status.
 */
package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

public interface IOperationExecutionNotifier {
    public void operationDone(OperationHistoryMode operationHistoryMode, IUndoableOperation operation, IStatus returnValue);
}
