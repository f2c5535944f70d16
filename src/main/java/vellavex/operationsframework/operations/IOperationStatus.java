package vellavex.operationsframework.operations;

import org.eclipse.core.runtime.IStatus;

import vi.status.nodsl.base.IResultStatus;

/**
 * Result status for operations supporting execution state ({@link OperationState}).
 */
public interface IOperationStatus extends IResultStatus<IStatus> {

	/**
	 * @return The current state of the operation
	 */
	OperationState getOperationState();

	/**
	 * 
	 * Triggered by an operation itself if it's execution state changes.
	 * 
	 * @param state
	 *            New state
	 */
	void switchOperationState(OperationState state);

	/**
	 * 
	 * Triggered by an operation itself if it's execution state changes.
	 * 
	 * @param state
	 *            New state
	 * @param errorStatus
	 *            Operation state in foreign format
	 */
	void switchOperationState(OperationState state, IStatus errorStatus);
	
	
}
