package vellavex.operationsframework.operations;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Enhanced version of an {@link org.eclipse.core.commands.operations.ICompositeOperation}.
 */
public interface ICompositeOperation extends org.eclipse.core.commands.operations.ICompositeOperation {
	
	/**
	 * Returns the operations which are a part of this composite operation.
	 * 
	 * @return the operations, not <code>null</code>
	 */
	List<IUndoableOperation> getOperations();
	
	/**
	 * This method has to be used to mark a composite operation as top-level (e.g. an operation which has been handed down from a UI
	 * trigger or other triggers) or opposite as a composite operation which has been created dynamically by code (e.g. by special plugin code).
	 * 
	 * @param topLevelOperation
	 *            <code>true</code> if the composite operation is top-level operation
	 */
	void setTopLevelOperation(boolean topLevelOperation);
}
