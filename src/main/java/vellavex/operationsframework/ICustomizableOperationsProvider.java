package vellavex.operationsframework;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Interface for {@link ICustomizableOperationsProvider} service provider, which
 * hooks into all operations which implement the {@link ICustomizableOperation}
 * interface. If the {@link ExtendableOperationHistory}  gets the service and
 * it supplies with the given execution context a non-empty list as pre/post
 * operations, the default implementation of the
 * {@link ICustomizableOperation#getPreOperations(IOperationHistory, IUndoContext[])}
 * or the
 * {@link ICustomizableOperation#getPostOperations(IOperationHistory, IUndoContext[])}
 * methods are overwritten with the given list.
 */
public interface ICustomizableOperationsProvider {

  /**
   * The fully qualified name of the service.
   */
  String SERVICE_NAME = ICustomizableOperationsProvider.class.getName();

  /**
   * Returns a list of operations which needs to be executed before the
   * given undoableOperation is executed.
   * <p>
   * The result of this method will only be used if the given operation
   * is implementing the {@link ICustomizableOperation} interface.
   *
   * @param operationHistory
   *        The history from which this operation can be triggered.
   * @param undoableOperation
   *        The operation that should be executed.
   * @param undoContexts
   *        The undo contexts which is related with the triggering operation.
   * @return The list of operations which should be executed before the operation
   * is executed. If the operation should not define any operation, the
   * {@link Collections#emptyList()} should be returned.
   */
  default List<IUndoableOperation> getPreOperations(
      IOperationHistory operationHistory,
      IUndoableOperation undoableOperation,
      IUndoContext[] undoContexts) {
    // An empty list means no pre-operations are added, so the operation's own defaults stay in
    // effect.
    return Collections.emptyList();
  }

  /**
   * Returns a list of operations which needs to be executed after the
   * given undoableOperation is executed.
   * <p>
   * In general the result of this operation is the same as {@link #getPreOperations(IOperationHistory, IUndoableOperation, IUndoContext[])} but
   * <i>after</i> the triggering operation can be completely executed.
   * <p>
   * The result of this method will only be used if the given operation
   * is implementing the {@link ICustomizableOperation} interface.
   *
   * @param operationHistory
   *        The history from which this operation can be triggered.
   * @param undoableOperation
   *        The operation that should be executed.
   * @param undoContexts
   *        The undo contexts which is related with the triggering operation.
   *
   * @return The list of operations which should be executed after the operation
   * is executed. If the operation should not define any operation, the
   * {@link Collections#emptyList()} should be returned.
   */
  default List<IUndoableOperation> getPostOperations(
      IOperationHistory operationHistory,
      IUndoableOperation undoableOperation,
      IUndoContext[] undoContexts) {
    // An empty list here likewise leaves the operation's own post-operations in effect.
    return Collections.emptyList();
  }

}
