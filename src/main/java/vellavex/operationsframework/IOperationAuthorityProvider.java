package vellavex.operationsframework;

import vellavex.operationsframework.operations.IDNDOperation;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Interface for services that may check if an operation represents a legal
 * action.
 */
public interface IOperationAuthorityProvider {

  /**
   * The priority: one lower than the max value for an integer.
   */
  int MAX_SERVICE_PRIORITY = Integer.MAX_VALUE - 1;

  /**
   * Method to check if the supplied operation has authentication or not. The
   * implementor of the interface can decide based on given information if the
   * user has rights to execute the supplied operation.
   *
   * @param operation     The operation that should be checked for the user's privilege.
   * @return true if the user has the right to execute the operation, false
   *     otherwise.
   */
  boolean hasAuthentication(IUndoableOperation operation);

  /**
   * Method to check if the supplied operation has authentication to be
   * performed or not. The implementor of the interface can decide based on
   * given information if the user has rights to execute the supplied operation.
   *
   * @param operation     The operation that should be checked for the user's privilege.
   * @return true if the user has the right to execute the operation, false
   *     otherwise.
   */
  boolean hasAuthentication(IDNDOperation operation);
}
