/*
 * Answers, as an OSGi component, whether any operation running on some thread touches a given
 * repository. It takes the per-thread operations of the global Eclipse history and checks each
 * one's repositories from OperationUtil.
 */
package vellavex.operationsframework;

import com.vector.annotations.obfuscation.Keep;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.IOperationService;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

@Keep
@Component
public class OperationService implements IOperationService {

    @Override
    public boolean isOperationRunning(final MDFOutermostPackage outermostPackage) {
        // The cast requires the global history to be an ExtendableOperationHistory, else a
        // ClassCastException is thrown.
        final ExtendableOperationHistory history = (ExtendableOperationHistory) OperationHistoryFactory
                        .getOperationHistory();
        final Collection<IUndoableOperation> runningOperations = history.getOperationPerThread().values();

        for (final IUndoableOperation operation : runningOperations) {
            Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
            // Stops at the first match; with no running operations the answer is false.
            if (repositories.contains(outermostPackage)) {
                return true;
            }
        }
        return false;
    }
}
