/*
 * Keeps undoing in an operation's first undo context until a history listener reports that this
 * operation was undone. It stops early on any non-OK status or on an ExecutionException.
 */
package vellavex.operationsframework;

import vellavex.log.Log;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UndoUntilExecutor {

	public void undoUntil(IOperationHistory operationHistory, IUndoableOperation operation) {
		OperationEventOccurrenceOperationHistoryListener listener = new OperationEventOccurrenceOperationHistoryListener(
				operation, OperationHistoryEvent.UNDONE);
		operationHistory.addOperationHistoryListener(listener);
		NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
		// Only the first context is used, so an operation with no contexts throws
		// ArrayIndexOutOfBoundsException here.
		IUndoContext undoContext = operation.getContexts()[0];
		try {
			while (listener.hasOperationEventOccured() == false) {
				IStatus status = operationHistory.undo(undoContext, nullProgressMonitor, null);
				if (status.getSeverity() >= IStatus.WARNING) {
					Log.log(status);
				}
				// Any non-OK result ends the loop. For example, a WARNING is logged above and also
				// stops further undos, so the loop cannot spin once nothing more can be undone.
				if (status.isOK() == false) {
					break;
				}
			}
		} catch (ExecutionException e) {
			Log.logException("Exception occured during undo", e);
		} finally {
			// The listener is removed on every exit path, including after an exception.
			operationHistory.removeOperationHistoryListener(listener);
		}
	}

}
