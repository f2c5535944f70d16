package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Operations implementing this interface must provide an context 
 * for which a DI sync shall be triggered after the execution of
 * the operation.
 */
public interface ITriggerDISyncAfterOperation extends IUndoableOperation {

	/**
	 * @return the context id for which a DI sync shall be triggered
	 */
	public String getContextId();
}
