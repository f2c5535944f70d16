/*
 * Base for model operations that carry a context id and pass exec straight on to the abstract
 * execModelChange. Subclasses implement only the model change, and the context id given at
 * construction is exposed through getContextId.
 */
package vellavex.operationsframework.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractLockDependantModelOperation extends
		AbstractModelOperation implements ILockDependentOperation,
		IContextProvidingOperation {

	public AbstractLockDependantModelOperation(String labelOfOperation,
			String contextId) {
		super(labelOfOperation);
		this._contextId = contextId;
	}

	/**
	 * Assigned in the constructor but not final, so subclasses can replace it later.
	 */
	protected String _contextId;

	@Override
	public String getContextId() {
		return _contextId;
	}

	@Override
	public IStatus exec(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return execModelChange(monitor, info);
	}

	/**
	 * Performs the actual model change; called from exec.
	 */
	protected abstract IStatus execModelChange(IProgressMonitor monitor,
			IAdaptable info) throws ExecutionException;

}
