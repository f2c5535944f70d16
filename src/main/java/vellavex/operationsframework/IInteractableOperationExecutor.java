package vellavex.operationsframework;

import vellavex.operationsframework.operations.IInteractable;
import vellavex.operationsframework.operations.IInteractionResult;

import vi.status.nodsl.base.IResultStatus;

/**
 * The interface to execute an interactable operation.
 */
public interface IInteractableOperationExecutor {

  /**
   * Error status value for no workbench found
   */
  int NO_WORKBENCH_ERROR = -1;

  /**
   * The interaction executing method with the given interactable operation.
   * If the execution failed the result status will contain information
   * about the error.
   *
   * @param interactableOperation
   *        The interaction, which should be executed.
   *
   * @return the result status as status result of the execution.
   */
  IResultStatus<IInteractionResult> interact(IInteractable interactableOperation);
}
