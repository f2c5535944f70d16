package vellavex.operationsframework.mdf;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.IOutOfTimelineOperation;
import vellavex.operationsframework.operations.LockDependentOperationUtils;

/**
 * Takes, after an unlogged run on a server connection, the locks that the run's changes need (with
 * a conflict check). Like the unlogged run it follows, it is no undo step of its own and keeps the
 * redo history: whatever it records goes to the previous operation of its context.
 */
class RunUnloggedPostLockOperation extends AbstractModelOperation implements IOutOfTimelineOperation {

	private final String _contextId;
	/**
	 * The run's execution is held until exec, which takes the locks it names.
	 */
	private final IExecutionWithIgnoreCheckInStatesAndLocks _result;

	/**
	 * @param contextId
	 *            the id of the context of the repository the run changed
	 * @param result
	 *            the run's execution with checks and locks ignored, holding the locks it needs
	 */
	RunUnloggedPostLockOperation(String contextId, IExecutionWithIgnoreCheckInStatesAndLocks result) {
		super("RunUnloggedPostLock"); //$NON-NLS-1$
		_contextId = contextId;
		_result = result;
	}

	@Override
	public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
		// The helper's status is returned unchanged. As an out-of-timeline operation, whatever
		// this records joins the previous operation instead of becoming its own undo step.
		return LockDependentOperationUtils.performPostOperationLockWithConflictCheck(this, _result, _contextId, monitor);
	}
}
