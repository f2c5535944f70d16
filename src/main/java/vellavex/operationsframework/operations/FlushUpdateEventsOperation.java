/*
 * Wraps the inherited flushUpdateEvents call in an operation, so sending the current event set can
 * be scheduled in order among other operations.
 */
package vellavex.operationsframework.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation which causes the current event set to be sent.
 */
public class FlushUpdateEventsOperation extends AbstractModelOperation {

	/**
	 * Auth.
	 */
	public static final String uniqueAuthenticationId = "bfa8015c1202322a5205b"; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public FlushUpdateEventsOperation() {
		super(Messages.getString("FlushUpdateEventsOperation.label")); //$NON-NLS-1$
	}
	
	@Override
	public IStatus exec(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// OK is returned whenever the flush returns normally; an exception thrown by it reaches
		// the caller of exec.
		flushUpdateEvents();
		return Status.OK_STATUS;
	}	

}
