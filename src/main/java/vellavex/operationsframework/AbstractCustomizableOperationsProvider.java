package vellavex.operationsframework;

/**
 * This {@link ICustomizableOperationsProvider} implementation does nothing
 * except the service hook, so every default method does not implement anything.
 * To use it, extend this class and overwrite the {@link #getPreOperations(IOperationHistory, IUndoableOperation,  IUndoContext[])}
 * and/or {@link #getPostOperations(IOperationHistory, IUndoableOperation,  IUndoContext[])} methods.
 */
public abstract class AbstractCustomizableOperationsProvider implements ICustomizableOperationsProvider {

}
