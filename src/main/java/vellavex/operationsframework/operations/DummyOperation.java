package vellavex.operationsframework.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A dummy operation which does nothing.
 */
public class DummyOperation extends AbstractModelOperation {
	
	/**
	 * Auth.
	 */
	public static final String uniqueAuthenticationId = "a30ed5615d317191ff1c"; //$NON-NLS-1$

	/**
	 * Create a new instance of this operation with an empty label.
	 */
	public DummyOperation() {
		this(""); //$NON-NLS-1$
	}
	
	/**
	 * Create a new instance of this operation.
	 * @param label the label
	 */
	public DummyOperation(String label) {
		// The operation only reports OK and changes nothing, so it can stand where an operation
		// object is required but no model work is wanted.
		super(label);
	}

	@Override
	public IStatus exec(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}
	
}
