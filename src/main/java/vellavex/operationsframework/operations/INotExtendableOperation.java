package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Marker interface allowing to indicate that an {@link IUndoableOperation operation} should not be 
 * be added to extended composite operations. 
 *
 */
public interface INotExtendableOperation extends IUndoableOperation {
	
	
}
