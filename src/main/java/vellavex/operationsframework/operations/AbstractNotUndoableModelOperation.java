/*
 * Base for model operations that can be neither undone nor redone: canUndo and canRedo always
 * report false, and undo and redo do nothing and return the cancel status. All four methods are
 * final, so subclasses cannot turn undo back on.
 */
package vellavex.operationsframework.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class AbstractNotUndoableModelOperation extends
		AbstractModelOperation {

	public AbstractNotUndoableModelOperation(String labelOfOperation) {
		super(labelOfOperation);
	}

	@Override
	public final boolean canRedo() {
		return false;
	}

	@Override
	public final boolean canUndo() {
		return false;
	}

	@Override
	public final IStatus redo(IProgressMonitor progressMonitor, IAdaptable info)
			throws ExecutionException {
		return Status.CANCEL_STATUS;
	}

	@Override
	public final IStatus undo(IProgressMonitor progressMonitor, IAdaptable info) throws ExecutionException {
        return Status.CANCEL_STATUS;
    }

}
