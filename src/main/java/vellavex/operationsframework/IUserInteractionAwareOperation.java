package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Extends the platform undoable operation so the interaction flag travels with operations in the
 * history.
 */
public interface IUserInteractionAwareOperation extends IUndoableOperation {
	/**
	 * 
	 * @return {@code true} if no user interactions must be allowed during the operation.
	 */	
	boolean isPreventUserInteraction();
}
