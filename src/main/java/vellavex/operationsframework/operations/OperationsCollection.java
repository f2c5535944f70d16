/*
 * Keeps operations in insertion order without duplicates, using a HashSet to reject repeats before
 * the list is changed.
 */
package vellavex.operationsframework.operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Ordered collection that contains an operation only once.
 *
 * NOT threadsafe
 */
public class OperationsCollection {
    private final List<IUndoableOperation>  _operations = new ArrayList<IUndoableOperation>();
    private final Set<IUndoableOperation>     _operationsDuplicateCache = new HashSet<IUndoableOperation>();

    public List<IUndoableOperation> getOperations() {
        // The returned view cannot be modified by callers but still shows later adds and removes.
        return Collections.unmodifiableList(_operations);
    }

    public void add(IUndoableOperation operation) {
        // Duplicates are detected through the operations' equals and hashCode, and a repeated add
        // is silently ignored.
        if (_operationsDuplicateCache.add(operation)) {
            _operations.add(operation);
        }
    }

    public void add(int index, IUndoableOperation operation) {
        // A duplicate is ignored even when a different index is given, so its original position is
        // kept.
        if (_operationsDuplicateCache.add(operation)) {
            _operations.add(index, operation);
        }
    }

    public void remove(IUndoableOperation operation) {
        if(_operationsDuplicateCache.remove(operation)) {
            _operations.remove(operation);
        }
    }

    /**
     * Removes the context from every operation and drops any operation left with no contexts.
     * Removing through the iterator avoids ConcurrentModificationException, and the set is updated
     * too so that list and set stay in sync.
     */
    public void removeContext(IUndoContext context) {
        Iterator<IUndoableOperation> t = _operations.iterator();

        while(t.hasNext()) {
            IUndoableOperation undoableOperation = t.next();
            undoableOperation.removeContext(context);
            if (undoableOperation.getContexts().length == 0) {
                t.remove();
                _operationsDuplicateCache.remove(undoableOperation);
            }
        }
    }
}
