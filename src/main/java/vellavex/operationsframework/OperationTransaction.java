/*
 * Implements the ILock contract for a single operation. The constructor walks the repositories
 * OperationUtil reports for the operation, reads each repository's thread-local transaction UUID,
 * and for a non-null one unregisters it and records it by repository. Repositories without a UUID
 * are left out of the map. Getters expose the operation and this map.
 */
package vellavex.operationsframework;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.concurrency.api.runnables.migration.ILock;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * 
 * Lock for a running operation. Saves the thread-local transaction UUIDs of the operation's
 * repositories and unregisters them from the repositories.
 */
public class OperationTransaction implements ILock {

    private IUndoableOperation                _operation;
    private Map<MDFOutermostPackage, String> _transactionUUIDPerRepository;

    public OperationTransaction(IUndoableOperation operation) {
        _operation = operation;
        _transactionUUIDPerRepository = new HashMap<MDFOutermostPackage, String>();
        final Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
        for (final MDFOutermostPackage outermostPackage : repositories) {
            // Each repository must implement IInternalMDFOutermostPackage, or construction fails
            // with a ClassCastException.
            final IInternalMDFOutermostPackage repository = (IInternalMDFOutermostPackage) outermostPackage;
            final String transactionUUID = repository.getThreadLocalTransactionUUID();

            if (transactionUUID != null) {
                // reset the transaction UUID and remember it per repository
                repository.unregisterTransactionUUIDForOperation(transactionUUID);
                // Recorded only after unregistering, so the map holds exactly the UUIDs taken from
                // repositories.
                _transactionUUIDPerRepository.put(outermostPackage, transactionUUID);
            }
        }
    }

    public IUndoableOperation getOperation() {
        return _operation;
    }

    /**
     * Returns the live map, so changes by callers affect this lock's record.
     */
    public Map<MDFOutermostPackage, String> getTransactionUUIDPerRepository() {
        return _transactionUUIDPerRepository;
    }

    @Override
    public String toString() {
        // Uses the operation's text so the lock reads as its operation.
        return getOperation().toString();
    }
}
