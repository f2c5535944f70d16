package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * 
 * Recursion counts for outermost packages are managed independent of concrete operations in
 * regards to the involved repositories and thats why we have to hold the recursion states
 * explicitly. This class encapsulates that state.
 */
public final class OperationHistoryExecutionState {

    /**
     * The array is kept as given, not copied.
     */
    private final IUndoContext[] _contexts;
    /**
     * Starts as pending, so the owner has to perform exactly one decrement and then call
     * recursionCountDecrementPerformed.
     */
    private boolean              _hasPendingRecursionCountDecrement = true;

    public OperationHistoryExecutionState(IUndoContext[] contexts) {
        _contexts = contexts;
    }

    public boolean hasPendingRecursionCountDecrement() {
        return _hasPendingRecursionCountDecrement;
    }

    public void recursionCountDecrementPerformed() {
        _hasPendingRecursionCountDecrement = false;
    }

    public IUndoContext[] getContexts() {
        return _contexts;
    }
}
