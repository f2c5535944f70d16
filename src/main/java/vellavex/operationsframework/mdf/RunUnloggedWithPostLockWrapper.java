/*
 * Runs a wrapped Runnable with state and lock checks suppressed on the model's outermost package,
 * then, on a server connection, acquires the locks that run needed through an undoable operation.
 * The execution handle from the package is passed to that operation and stays open until it has
 * run, because the try block closes it only afterwards.
 */
package vellavex.operationsframework.mdf;

import vellavex.operationsframework.operations.AbstractModelOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

final class RunUnloggedWithPostLockWrapper implements Runnable {
	private MDFOutermostPackage _outermostPackage;
	private final IUndoContext _undoContext;
	private final Runnable _originalRunnable;
	
	RunUnloggedWithPostLockWrapper(MDFOutermostPackage outermostPackage, IUndoContext undoContext, Runnable original) {
		_outermostPackage = outermostPackage;
		_undoContext = undoContext;
		_originalRunnable = original;
	}

	@Override
	public void run() {
		// The handle must still be open while the post-lock operation runs, because that operation
		// receives it and reads the required locks from it.
		try (IExecutionWithIgnoreCheckInStatesAndLocks result = ((IInternalMDFOutermostPackage)_outermostPackage).execWithIgnoreCheckInStatesAndLocks(false)) {
			_originalRunnable.run();
			// on a server connection the locks required during the run are acquired afterwards by an operation
			if(_outermostPackage.getDB().getDatabaseSupportKnowledge().isServerConnection()) {
				// A nested execution records nothing, which leaves lock acquisition to the
				// outermost execution; a run that needed no locks records nothing either.
				if(!result.isNestedExecution() && result.hasRequiredLocks()) {
					AbstractModelOperation operation = new RunUnloggedPostLockOperation(MDFContextUtil.getContextID(_outermostPackage), result);
					// The undo context ties the lock operation to the same undo history as the
					// surrounding work.
					operation.addContext(_undoContext);
					try {
						IStatus execute = OperationHistoryFactory.getOperationHistory().execute(operation, new NullProgressMonitor(), null);
						if (!execute.isOK()) {
							// run() cannot throw checked exceptions, so a non-OK status or an
							// ExecutionException becomes unchecked; the execution handle is still
							// closed by the try.
							throw new RuntimeException(execute.getMessage());
						}
					} catch (ExecutionException e) {
						throw new RuntimeException(e);
					}
				}
			}			
		}
	}

}
