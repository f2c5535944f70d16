/*
 * Runs a composite operation's sub-operations as a Callable. It marks the state EXECUTING, starts
 * the composite, hands the sub-operations to a SubOperationExecutor and records EXECUTED or ERROR
 * from the returned status. The composite is finished in a finally block. Progress is split from
 * 100 ticks: 80 for the sub-operations and 20 for finishing when the composite is top level with
 * no long-running operations, otherwise 99 and 1. If finishing fails, the composite is undone and
 * the result becomes an error.
 */
package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.operationsframework.OperationUtil;
import vellavex.utilities.status.ResultStatus;

import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

public class CompositeOperationCallable implements Callable<IStatus>
{

    private IOperationStatus _executionState;
    private boolean _isTopLevelOperation;
    private CompositeOperation _compositeOperation;
    private IProgressMonitor _monitor;
    private IAdaptable _info;
    private OperationsResult _operationsResult;

    private SubOperationExecutor _executor;
    private IStatus _status;

    public CompositeOperationCallable(IOperationStatus executionState,
            boolean isTopLevelOperation, CompositeOperation compositeOperation,
            IProgressMonitor monitor, IAdaptable info, String transactionUUID,
            Map<IMDFUndoActionsCollector, String> collector2ExecutionId)
    {

        this._executionState = executionState;
        this._isTopLevelOperation = isTopLevelOperation;
        this._compositeOperation = compositeOperation;
        this._monitor = monitor;
        this._info = info;
        // The result collector is taken from info when info adapts to OperationsResult, so callers
        // can share one. Otherwise a new one is built around info.
        if (_info != null) {
            _operationsResult = _info.getAdapter(OperationsResult.class);
        }
        if (_operationsResult == null) {
            _operationsResult = new OperationsResult(_info);
        }
        _executor = new SubOperationExecutor(compositeOperation, transactionUUID, collector2ExecutionId, _operationsResult);
    }

    @Override
    public IStatus call() throws Exception
    {
        _executionState.switchOperationState(OperationState.EXECUTING);

        SubMonitor progressMonitor = SubMonitor.convert(_monitor, 100);

        try {
            _compositeOperation.operationStarted();
            // Set up inside the try block: a monitor that is already cancelled makes the split
            // throw, and the finally block must still finish the started composite.
            SubMonitor operationMonitor = setupOperationMonitor(progressMonitor);
            _status = _executor.executeSubOperations(operationMonitor);

            if (OperationUtil.isOperationSuccessful(_status)) {
                _executionState.switchOperationState(OperationState.EXECUTED, _status);
            } else {
                _executionState.switchOperationState(OperationState.ERROR, _status);
            }
        } catch (ExecutionException ex) {
            _executionState.switchOperationState(OperationState.ERROR, ResultStatus.createError(ex));
            // Execution errors are recorded as ERROR and rethrown. Other exceptions pass through
            // without a state change here.
            throw ex;
        } finally {
            // Runs after success and failure alike, so a started composite is always finished.
            finishExecution(progressMonitor);
            if (_monitor != null) {
                _monitor.done();
            }
        }

        // May have been replaced in finishExecution by the finishing error.
        return _status;
    }

    private void finishExecution(SubMonitor monitor)
    {
        try {
            operationFinished(monitor);
        } catch (Throwable t1) {
            // A failed finish undoes the composite. If that undo fails too, a RuntimeException is
            // thrown and the ERROR state below is not set.
            Log.logException("Error while finishing composite operation", t1, new Object[] {});
            try {
                _compositeOperation.undo(new NullProgressMonitor(), null);
            } catch (ExecutionException | RuntimeException t2) {
                Log.logException("Error while undoing failed composite operation", t2, new Object[] {});
                throw new RuntimeException(t2);
            }
            String message = t1.getMessage();
            Status status = new Status(IStatus.ERROR, "vellavex.operationsframework", message, t1);
            _executionState.switchOperationState(OperationState.ERROR, status);
            if (_status != null) {
                // IStatus severities rise from OK 0 through INFO 1 and WARNING 2 to ERROR 4 and
                // CANCEL 8. The finishing error therefore replaces only OK, INFO or WARNING
                // results, and an existing ERROR or CANCEL status is kept.
                if (_status.getSeverity() <= IStatus.WARNING) {
                    _status = status;
                }
            }
        }
    }

    private void operationFinished(SubMonitor monitor) throws Throwable
    {
        // A cancelled monitor would make split throw, so the composite is finished with the whole
        // monitor.
        if (!monitor.isCanceled()) {
            SubMonitor eventMonitor;
            try {
                if (_isTopLevelOperation
                        && !_compositeOperation.containsLongRunningOperation()) {
                    eventMonitor = monitor.split(20);
                } else {
                    eventMonitor = monitor.split(1);
                }
            } catch (OperationCanceledException e) {
                // If cancellation arrives during the split, the composite is still finished before
                // the cancellation is rethrown. finishExecution then treats it as a failed finish
                // and undoes the composite.
                _compositeOperation.operationFinished(monitor);
                throw e;
            }
            _compositeOperation.operationFinished(eventMonitor);
        } else {
            _compositeOperation.operationFinished(monitor);
        }

    }

    private SubMonitor setupOperationMonitor(SubMonitor progressMonitor)
    {
        SubMonitor operationMonitor;
        if (_isTopLevelOperation
                && !_compositeOperation.containsLongRunningOperation()) {
            operationMonitor = progressMonitor.split(80);
        } else {
            operationMonitor = progressMonitor.split(99);
        }
        // The remaining work is set to the composite's tick count, so the sub-operations' ticks
        // fill exactly this share of the progress.
        operationMonitor.setWorkRemaining(_compositeOperation.calculateTickSize());
        return operationMonitor;
    }

}
