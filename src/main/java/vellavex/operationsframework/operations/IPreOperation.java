package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Special interface for {@link IUndoableOperation}s that are executed for another operation.
 *
 */
public interface IPreOperation {

	/**
	 * @return the operation that this operation executes for
	 */
	public IUndoableOperation getMainOperation();
	
}
