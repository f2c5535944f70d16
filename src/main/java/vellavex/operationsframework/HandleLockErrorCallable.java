/*
 * Reduces an execution's per-package lock results to one IStatus, computed when call is invoked.
 * handleLockError scans every entry, tracking the highest severity and looking for
 * restore-conflict, conflict and read-only sub-statuses. A conflict carrying an IConflictResult
 * with an adaptable triggers the package database's post-conflict update inside an undo-collector
 * execution. A special status found this way is returned; otherwise a new status is built with the
 * highest severity and a message from getMessage.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.operations.Messages;
import vellavex.mdf.deltamodel.IConflictResult;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IdentifiableStatusUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.status.nodsl.base.IIdentifiableStatus;
import vi.status.nodsl.base.IResultStatus;

public class HandleLockErrorCallable implements ICallable<IStatus,RuntimeException>
{

	private OperationResultWithLockResults _executionResult;
	private IProgressMonitor _monitor;

	public HandleLockErrorCallable(OperationResultWithLockResults executionResult,IProgressMonitor monitor)
	{

		this._executionResult=executionResult;
		this._monitor=monitor;
	}
	

	@Override
	public IStatus call()
	{

		// Delegates to handleLockError with the result and monitor captured at construction; the
		// monitor is only passed on to the conflict update.
		return handleLockError(_executionResult, _monitor);
	}

	protected IStatus handleLockError(OperationResultWithLockResults executionResult,IProgressMonitor monitor)
	{
		// Starts at OK and only rises, so an empty lock-result map yields an OK status with the
		// generic lock-error message.
		int severity = IStatus.OK;
		IStatus resultStatus = null;
		Set<Map.Entry<MDFOutermostPackage, IStatus>> lockResults = executionResult.getLockResults().entrySet();
		for(Map.Entry<MDFOutermostPackage, IStatus> entry : lockResults)
		{
			int currentSeverity = entry.getValue().getSeverity();
			if(currentSeverity > severity)
			{
				severity = currentSeverity;
			}

			// Every key must be an internal outermost package; any other package type fails here
			// with ClassCastException.
			IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) entry.getKey();

			// The three checks run in order per entry and each hit overwrites resultStatus, so a
			// switchReadOnly status beats a conflict update, and a later entry beats an earlier
			// one.
			List<IIdentifiableStatus> illegalModelChangesConflictStatus = IdentifiableStatusUtil.extractStatus(entry.getValue(), "restoreIllegalChangesConflictError"); //$NON-NLS-1$
			if (!illegalModelChangesConflictStatus.isEmpty())
			{
				resultStatus = illegalModelChangesConflictStatus.iterator().next();
			}
            
            List<IIdentifiableStatus> conflictStatus = IdentifiableStatusUtil.extractStatus(entry.getValue(), "conflictError"); //$NON-NLS-1$
            if (!conflictStatus.isEmpty())
            {                
                IStatus status = conflictStatus.iterator().next();
                if (status instanceof IResultStatus)
                {
                    Object result = ((IResultStatus<?>) status).getResult();
                    if (result instanceof IConflictResult)
                    {
                        IConflictResult updateConflictResult = (IConflictResult) result;
                        // Only conflicts with an adaptable trigger the update; without one,
                        // resultStatus keeps any earlier value.
                        if (updateConflictResult.getAdaptable() != null)
                        {
                            // start an execution
            				String executionId = ((IMDFUndoActionsCollector) outermostPackage.getUndoManager()).startExecution();
            				try
            				{
            					// The update runs transactionally between startExecution and
            					// stopExecution. The finally block resets the collected atomic
            					// undo actions, without keeping them, and ends the execution even
            					// when the update throws. Its return value is cast to IStatus.
            					resultStatus = (IStatus) outermostPackage.runTransactional((ICallable<Object, RuntimeException>) () ->
            					{
            					    return outermostPackage.getDB().performPostOperationUpdateAfterConflict(updateConflictResult, status, monitor);
            					}, null);
            				}	
            				finally
            				{
            					((IMDFUndoActionsCollector) outermostPackage.getUndoManager()).getAndResetAtomicUndoActions(executionId);
            					((IMDFUndoActionsCollector) outermostPackage.getUndoManager()).stopExecution();
            				}
                        }
                    }
                }
            }
			
			List<IIdentifiableStatus> readOnly = IdentifiableStatusUtil.extractStatus(entry.getValue(), "switchReadOnly"); //$NON-NLS-1$
			if (!readOnly.isEmpty())
			{
				resultStatus = readOnly.iterator().next();
			}
		}

		// no special status found: build one from the lock results with the highest severity
		if(resultStatus == null)
		{
			resultStatus = new Status(severity,"vellavex.operationsframework",getMessage(executionResult,severity),null); //$NON-NLS-1$
		}

		return resultStatus;
	}

	private static String getMessage(OperationResultWithLockResults executionResult,int severity)
	{

		StringBuilder messageBuilder = new StringBuilder();
		Collection<IStatus> statuses = executionResult.getLockResults().values();

		// Scan all and create message
		for(IStatus status : statuses)
		{
			// Only messages at exactly the chosen severity are joined by newlines: WARNING a,
			// ERROR b and ERROR c give b and c on two lines, in the map's value order.
			if(severity == status.getSeverity())
			{
				String message = status.getMessage();
				if(message != null)
				{
					if(messageBuilder.length() > 0)
					{
						messageBuilder.append("\n");
					}
					messageBuilder.append(message);
				}
			}
		}

		if(messageBuilder.length() > 0)
		{
			return messageBuilder.toString();
		}

		// Reached when no status at that severity has a message, including an empty map.
		return Messages.getString("ExtendableOperationHistory.lockingError");
	}
	
    
	
}
