package vellavex.operationsframework.operations;

import vellavex.operationsframework.OperationUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Interface to be used for operations that define a pre-operation that should be executed
 * before the main operation.
 * 
 * 
 */
public interface IPreOperationDefiningOperation extends IUndoableOperation {

	/**
	 * Internal abstract class to define the pre-operation.
	 */
	static abstract class AbstractPreOperation extends AbstractModelOperation implements IPreOperation {
	
		private IPreOperationDefiningOperation _mainOperation;
		
		public AbstractPreOperation(IPreOperationDefiningOperation mainOperation) {
			// All pre-operations share this fixed label.
			super("IPreOperation"); //$NON-NLS-1$
			_mainOperation = mainOperation;
		}
		
		@Override
		public IPreOperationDefiningOperation getMainOperation() {
			return _mainOperation;
		}
	
		
	}

	/**
	 * This method should be used to execute the pre operation.
	 * 
	 * @param monitor
	 *            the progress monitor
	 * @param info
	 *            optional info, from the operation history
	 * @return an status which indicates the outcome of this operation
	 * 
	 * @see #execute(IProgressMonitor, IAdaptable)
	 */
	public IStatus executeInPreOperation(IProgressMonitor monitor, IAdaptable info);

	/**
	 * @return the length to be used on the progress monitor for the execution of the pre operation
	 */
	default public int getPreOperationProgressSize() {
		// Default progress length for the pre-operation; implementations may override to match
		// their workload.
		return 300;
	}

	/**
	 * @param preOperationDefiningOperation
	 *            the main operation
	 * @param ctxs
	 *            the undo contexts to add to the pre-operation
	 * @return Operation to be executed before the main operation.
	 */
	public static IUndoableOperation build(final IPreOperationDefiningOperation preOperationDefiningOperation, IUndoContext[] ctxs) {
		// The pre-operation delegates its whole execution to the main operation, so the main
		// operation keeps the logic and state for both steps.
		AbstractModelOperation operation = new AbstractPreOperation(preOperationDefiningOperation) {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return preOperationDefiningOperation.executeInPreOperation(monitor, info);
			}
		};
		// The given undo contexts are attached so the pre-operation is undone and redone in the
		// same contexts as the main operation.
		OperationUtil.addUndoContexts(operation, ctxs);
		return operation;
	}
}
