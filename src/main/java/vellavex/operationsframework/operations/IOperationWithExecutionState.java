package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Operation which provides a result with status of its execution inc. 
 * {@link OperationState execution state}.
 * 
 */
public interface IOperationWithExecutionState extends IUndoableOperation {

	/**
	 * 
	 * @return Current state of the operation
	 */
	IOperationStatus getOperationState();

}
