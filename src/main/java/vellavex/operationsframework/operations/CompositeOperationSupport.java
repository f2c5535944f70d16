package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

/**
 * Helper class to implement undo/redo/execute recovery in case of failures.
 * 
 * 
 */
public class CompositeOperationSupport {

	/**
	 * If the execute failed, undo all operations which have been executed,
	 * walking backwards. Stops at the first operation which cannot be undone.
	 * 
	 * @param executedOperationsToUndo
	 * @param uiInfo 
	 */
	static void unwindFailedExecute(ListIterator<IUndoableOperation> executedOperationsToUndo, IAdaptable uiInfo) {
		// Walks backwards from the iterator position, so only children already executed are
		// undone, newest first.
		while (executedOperationsToUndo.hasPrevious()) {
			IUndoableOperation undoableOperation = executedOperationsToUndo.previous();
			if (undoableOperation instanceof IOperationWithExecutionState) {
				IOperationWithExecutionState executionStateAwareOperation = (IOperationWithExecutionState) undoableOperation;
				// Children whose state forbids undo are skipped rather than ending the recovery.
				if (!executionStateAwareOperation.getOperationState().getOperationState().stateAllowsUndo()) {
					continue;
				}
			}

			if (undoableOperation.canUndo()) {
				try {
					// A fresh monitor keeps recovery from being cancelled by the caller's monitor.
					undoableOperation.undo(new NullProgressMonitor(), uiInfo);
				} catch (ExecutionException e) {
					Log.logException(Messages.getString("CompositeOperationSupport.executeRecoveryFailed"), e); //$NON-NLS-1$
					// Stops here because earlier children may depend on the one that could not be
					// undone.
					break;
				}
			} else {
				Log.log(IStatus.ERROR, 4,
				        Messages.getString("CompositeOperationSupport.executeRecoveryFailed"), //$NON-NLS-1$
				        null);
				break;
			}
		}
	}

	/**
	 * This is only called if there was an error during redo. We now have to undo all operations, which
	 * were redone from the point of the failed redo.
	 * 
	 * Operations whose state does not allow undo are skipped. The unwinding stops at the first
	 * operation which cannot be undone or whose undo fails.
	 * 
	 * @param redoneOperationsToUndo
	 * @param uiInfo 
	 * @return whether the unwinding was successful
	 */
	static boolean unwindFailedRedo(ListIterator<?> redoneOperationsToUndo, IAdaptable uiInfo,
			List<IMDFUndoActionsCollector> actionCollectors, List<MDFUndoableAction> changeActions) {
		
		// Undo all actions added while redoing; must be done before undoing any operations
		for (IMDFUndoActionsCollector actionCollector : actionCollectors) {
			// Model changes recorded during the failed redo are rolled back before any operation
			// is undone, so operations see the state they expect.
			actionCollector.undo(changeActions, Collections.emptyList(), Collections.emptyList());
		}
		
		// Stays true when no operation needs undoing, including an iterator already at its start.
		boolean result = true;
		while (redoneOperationsToUndo.hasPrevious()) {
			IUndoableOperation undoableOperation = (IUndoableOperation) redoneOperationsToUndo.previous();
			if (undoableOperation instanceof IOperationWithExecutionState) {
				IOperationWithExecutionState executionStateAwareOperation = (IOperationWithExecutionState) undoableOperation;
				if (!executionStateAwareOperation.getOperationState().getOperationState().stateAllowsUndo()) {
					continue;
				}
			}

			if (undoableOperation.canUndo()) {
				try {
					IStatus ret = undoableOperation.undo(new NullProgressMonitor(), uiInfo);
					// A non-OK status ends the unwind as well as an exception does, leaving
					// earlier operations redone.
					if (!ret.isOK()) {
						result = false;
						break;
					}
				} catch (ExecutionException e) {
					Log.logException(Messages.getString("CompositeOperationSupport.redoRecoveryFailed"), e); //$NON-NLS-1$
					result = false;
					break;
				}
			} else {
				Log.log(IStatus.ERROR, 4,
				        Messages.getString("CompositeOperationSupport.redoRecoveryFailed"), //$NON-NLS-1$
				        null);
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * This is only called if there was an error during undo. We now have to redo all operations, which
	 * were undone from the point of the failed undo.
	 * @param triggeredActionsHandler 
	 * @return whether the unwinding was successful
	 */
	static boolean unwindFailedUndo(ListIterator<?> undoneOperationsToRedo, IAdaptable uiInfo,
			List<IMDFUndoActionsCollector> actionCollectors, TriggeredActionsHandler triggeredActionsHandler) {
		// Actions triggered while undoing have to be redone first
		if (triggeredActionsHandler != null) {
			// Actions triggered while undoing are redone first, mirroring the undo-first order
			// used for redo recovery.
			for (IMDFUndoActionsCollector actionCollector : actionCollectors) {
				List<MDFUndoableAction> changeActions = triggeredActionsHandler.getTriggeredActionsForCollector(actionCollector);
				// A collector with no recorded triggered actions is left untouched.
				if (changeActions != null) {
					actionCollector.redo(Collections.emptyList(), Collections.emptyList(), changeActions);
				}
			}
		}
		
		boolean result = true;
		// Moves forward, because undo had walked backwards; this restores operations in their
		// original order.
		while (undoneOperationsToRedo.hasNext()) {
			IUndoableOperation undoableOperation = (IUndoableOperation) undoneOperationsToRedo.next();
			if (undoableOperation instanceof IOperationWithExecutionState) {
				IOperationWithExecutionState executionStateAwareOperation = (IOperationWithExecutionState) undoableOperation;
				if (!executionStateAwareOperation.getOperationState().getOperationState().stateAllowsRedo()) {
					continue;
				}
			}

			// A child that cannot be redone ends the recovery with false.
			if (undoableOperation.canRedo()) {
				try {
					IStatus ret = undoableOperation.redo(new NullProgressMonitor(), uiInfo);
					if (!ret.isOK()) {
						result = false;
						break;
					}
				} catch (ExecutionException e) {
					Log.logException(Messages.getString("CompositeOperationSupport.undoRecoveryFailed"), e); //$NON-NLS-1$
					result = false;
					break;
				}
			} else {
				Log.log(IStatus.ERROR, 4,
				        Messages.getString("CompositeOperationSupport.undoRecoveryFailed"), //$NON-NLS-1$
				        null);
				result = false;
				break;
			}
		}
		return result;
	}
}
