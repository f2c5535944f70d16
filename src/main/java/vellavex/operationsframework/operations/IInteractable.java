package vellavex.operationsframework.operations;

import vi.status.nodsl.base.IResultStatus;

/**
 * Interface for operations requiring user interaction.
 */
public interface IInteractable {

	/**
	 * Triggers the interaction and returns the result as an {@link IResultStatus} containing the {@link IInteractionResult} on success.
	 * @return the status
	 */
	public IResultStatus<IInteractionResult> interact();
	
}
