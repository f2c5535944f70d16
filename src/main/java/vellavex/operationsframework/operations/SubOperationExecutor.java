/*
 * Runs the sub operations of a composite operation one by one, giving each a slice of the progress
 * monitor, and stops at the first one whose status is not successful. Before each run it passes
 * every collector and execution id pair to sub operations that are ISubOperation. Every status
 * goes into a MultiStatus, while only successful operations are recorded in the shared
 * OperationsResult and the list of executed operations. On a failed status or a RuntimeException,
 * the operations already done are reverted last first, and the failing status is returned or an
 * ExecutionException is thrown.
 */
package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.operationsframework.OperationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

public class SubOperationExecutor {

	private CompositeOperation _compositeOperation;
	private String _transactionUUID;
	private Map<IMDFUndoActionsCollector, String> _collector2ExecutionId;
	private OperationsResult _operationsResult;
	private MultiStatus _multiStatus;
	private IStatus _overwritingSubOperationStatus;
	/**
	 * Successful operations in execution order; the failing one is never added, so an undo reverts
	 * only the operations before it.
	 */
	private List<IUndoableOperation> _executedOperations = new ArrayList<>();

	SubOperationExecutor(CompositeOperation compositeOperation, String transactionUUID,
			Map<IMDFUndoActionsCollector, String> collector2ExecutionId, OperationsResult operationsResult) {
		this._compositeOperation = compositeOperation;
		this._transactionUUID = transactionUUID;
		this._collector2ExecutionId = collector2ExecutionId;
		this._operationsResult = operationsResult;
		this._multiStatus = new MultiStatus("vellavex.operationsframework", IStatus.OK, "Result of Composite Operation", null);

	}

	/**
	 * Returns the failing sub operation's status if one failed, otherwise the MultiStatus of all
	 * results. If a RuntimeException escapes, earlier operations are undone and an
	 * ExecutionException wrapping it is thrown; if that undo fails too, the runtime exception is
	 * only logged and the undo's exception is thrown instead.
	 */
	IStatus executeSubOperations(SubMonitor monitor) throws ExecutionException {
		try {
			internalExecuteSubOperations(monitor);
			if (this._overwritingSubOperationStatus != null) {
				return this._overwritingSubOperationStatus;
			} else {
				return this._multiStatus;
			}
		} catch (RuntimeException rte) {
			String message = "Execution of sub operation {0} failed.";
			try {
				undoPreviousOperations();
			} catch (ExecutionException ex) {
				Log.logException(message, rte);
				throw ex;
			}
			throw new ExecutionException(message, rte);
		}

	}

	private void internalExecuteSubOperations(SubMonitor monitor) throws ExecutionException {
		for (IUndoableOperation subOperation : _compositeOperation.getOperations()) {
			// Each sub operation gets its own share of the monitor's ticks, sized by
			// getTickCountOfOperation.
			SubMonitor subMonitor = monitor.split(CompositeOperation.getTickCountOfOperation(subOperation));
			setLabel(subOperation, subMonitor);

			if (subOperation instanceof ISubOperation) {
				for (Map.Entry<IMDFUndoActionsCollector, String> entry : _collector2ExecutionId.entrySet()) {
					((ISubOperation) subOperation).setActionCollectorsExecutionId(entry.getKey(), entry.getValue());
				}
			}

			// The failed status is still added to the MultiStatus, so the combined status lists it
			// as well.
			IStatus result = executeSubOperation(subOperation, subMonitor);
			this._multiStatus.add(result);

			if (!OperationUtil.isOperationSuccessful(result)) {
				// Undo runs before the failing status is stored, and the failed operation itself
				// is not reverted because it was never added to the executed list.
				undoPreviousOperations();
				this._overwritingSubOperationStatus = result;
				return;
			}

			_operationsResult.addOperationResult(subOperation, result);
			_executedOperations.add(subOperation);
		}
	}

	/**
	 * A null status becomes an ERROR status, so a sub operation that returns nothing is handled
	 * like a failed one. The finally block registers on the outermost whenever a transaction UUID
	 * is set, even when execution throws.
	 */
	private IStatus executeSubOperation(IUndoableOperation subOperation, SubMonitor subMonitor) throws ExecutionException {
		try {
			IStatus status = _compositeOperation.executeSubOperation(subOperation, subMonitor, _operationsResult);
			if (status == null) {
				status = new Status(IStatus.ERROR, "vellavex.operationsframework", "Sub operation {0} delivered no result. It will be treated as failed operation which has do be undone.");
			}
			return status;
		} finally {
			if (_transactionUUID != null) {
				_compositeOperation.registerOperationOnOutermost();
			}
		}
	}

	/**
	 * Reverses the list in place so the most recently executed operation is reverted first; the
	 * list keeps that reversed order afterwards.
	 */
	private void undoPreviousOperations() throws ExecutionException {
		Collections.reverse(_executedOperations);
		try {
			PreviousOperationsReverter.revert(_executedOperations, _operationsResult);
		} catch (PreviousOperationsReverter.RevertFailedException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * The task name changes only for a non-null, non-empty label; otherwise the monitor keeps its
	 * previous task name.
	 */
	private static void setLabel(IUndoableOperation subOperation, SubMonitor subMonitor) {
		if (subOperation.getLabel() != null && !subOperation.getLabel().isEmpty()) {
			subMonitor.setTaskName(subOperation.getLabel());
		}
	}

}
