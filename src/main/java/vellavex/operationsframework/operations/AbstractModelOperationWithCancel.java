package vellavex.operationsframework.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Like {@link AbstractModelOperation}, but the execution has to end with a
 * status of at least ERROR severity, returned by
 * {@link #execWithCancel(IProgressMonitor, IAdaptable)}.
 */
public abstract class AbstractModelOperationWithCancel extends AbstractModelOperation {

	/**
	 * Subclasses must end with ERROR or CANCEL severity; exec enforces this.
	 */
	public AbstractModelOperationWithCancel(String label) {
		super(label);
	}

	/**
	 * Runs the operation and returns its result.
	 * 
	 * @param progressMonitor
	 * @param uiInfo
	 * @return a status with ERROR or CANCEL severity. Any status with lower
	 *         severity will throw an exception.
	 * @throws ExecutionException
	 */
	protected abstract IStatus execWithCancel(IProgressMonitor progressMonitor, IAdaptable uiInfo) throws ExecutionException;

	/**
	 * Directly forwards to {@link #execWithCancel(IProgressMonitor, IAdaptable)}
	 */
	@Override
	final public IStatus exec(IProgressMonitor progressMonitor, IAdaptable uiInfo) throws ExecutionException {
		IStatus ret = execWithCancel(progressMonitor, uiInfo);
		// CANCEL ranks above ERROR, so both pass; OK, INFO and WARNING are rejected as a broken
		// promise.
		if (ret.getSeverity() < IStatus.ERROR) {
			throw new ExecutionException("Operation promised to return with cancel, but the result was " + ret);
		}

		return ret;
	}
}
