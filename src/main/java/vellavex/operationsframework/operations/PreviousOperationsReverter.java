/*
 * Undoes a list of operations in the given order, skipping any whose execution state does not
 * allow undo. At the first operation that cannot be undone, or whose undo throws, it logs the
 * localized message and asks the ModelReloaderDelegate to reload the affected repositories. It
 * then throws RevertFailedException, so the operations after it are never undone. The static
 * revert helper uses the default delegate, which restarts the workbench through an OSGi service,
 * and the constructor accepts any other delegate.
 */
package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.mdf.MDFUndoActionsCollector;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.IWorkbenchRestarter;

/**
 * Executes IUndoableOperations in order to revert previously executed operations.
 */
class PreviousOperationsReverter {

    /**
     * Reloads the models, namely the {@link ru.novosoft.mdf.ext.MDFOutermostPackage}s
     * of the given {@link IUndoableOperation}, by restarting the workbench.
     */
    public static class ModelReloaderDelegate {

        public void reloadModel(IUndoableOperation failedUndo) {
            try {
                // If the failed operation has no repositories there is nothing to reload, so no
                // restart is requested.
                Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(failedUndo);
                if(repositories.isEmpty()) {
                    return;
                }

                // Try-with-resources releases the service use once restart returns or throws.
                try(IShortTermedServiceUse<IWorkbenchRestarter> workbenchRestarterServiceUse =
                        new MandatoryOSGiServiceUse<IWorkbenchRestarter>(
                                MDFUndoActionsCollector.class, IWorkbenchRestarter.class)) {

                    workbenchRestarterServiceUse.getService().restart(repositories);
                }
            } catch (Throwable thrown) {
                // Any throwable, including checked exceptions, leaves the method unchanged even
                // though reloadModel declares none.
                throw rethrow(thrown);
            }
        }

        /** Rethrows the given throwable without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // Because the cast to T is erased, the original throwable is thrown as it is. The
            // RuntimeException return type only lets callers write "throw rethrow(...)".
            throw (T) thrown;
        }
    }

    private ModelReloaderDelegate _modelReloader;

    public PreviousOperationsReverter(ModelReloaderDelegate modelReloader) {
        _modelReloader = modelReloader;
    }

    /**
     * Executes the reverting process of all provided operations.
     *
     * @param operationsToUndo
     * @param info
     * @throws RevertFailedException if any of the operations fails while undoing
     */
    public void execute(List<IUndoableOperation> operationsToUndo, IAdaptable info) throws RevertFailedException {
        for(IUndoableOperation operationToUndo : operationsToUndo) {
            // Operations without an execution state skip this filter and are checked only through
            // canUndo below.
            if (operationToUndo instanceof IOperationWithExecutionState) {
                if (!((IOperationWithExecutionState)operationToUndo).getOperationState().getOperationState().
                        stateAllowsUndo()) {
                    // Example: an operation in the UNDO, ERROR or NOT_EXECUTED state is skipped
                    // without logging anything.
                    continue;
                }
            }

            if(!operationToUndo.canUndo()) {
                String message = Messages.getString("CompositeOperationSupport.executeRecoveryFailed");
                Log.errorMessage(message);
                // The reload runs before the throw, so if reloadModel itself throws, that
                // exception replaces RevertFailedException.
                _modelReloader.reloadModel(operationToUndo);
                throw new RevertFailedException(message + " .Operation: " + operationToUndo.getLabel());
            }

            try {
                // A NullProgressMonitor is passed, so this undo reports no progress and cannot be
                // cancelled.
                operationToUndo.undo(new NullProgressMonitor(), info);
            } catch(ExecutionException | RuntimeException inner) {
                String message = Messages.getString("CompositeOperationSupport.executeRecoveryFailed");
                Log.logException(message, inner);
                _modelReloader.reloadModel(operationToUndo);
                throw new RevertFailedException(message + " .Operation: " + operationToUndo.getLabel());
            }
        }
    }

    /**
     * Executes the reverting process of all provided operations.
     *
     * @param operationsToUndo
     * @param info
     * @throws RevertFailedException if any of the operations fails while undoing
     */
    static void revert(List<IUndoableOperation> operationsToUndo, IAdaptable info) throws RevertFailedException {
        // Each call builds a new reverter with the default workbench-restarting delegate.
        PreviousOperationsReverter support = new PreviousOperationsReverter(new ModelReloaderDelegate());
        support.execute(operationsToUndo, info);
    }

    /**
     *
     * Exception thrown when undoing the operation failed.
     */
    public static class RevertFailedException extends Exception {

        private static final long serialVersionUID = -1567441849609849130L;

        public RevertFailedException(String message) {
            super(message);
        }
    }
}
