package vellavex.operationsframework.operations;

import vellavex.utilities.Pair;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

/**
 * Result of trigger operations exposing the related
 * {@link IUndoableOperation}s and their {@link IStatus results}.
 */
public interface IOperationResult {

	/**
	 * Returns the executed operations of a trigger operation and their related status.
	 * 
	 * @return the result
	 */
	List<Pair<IUndoableOperation, IStatus>> getOperationsResult();
	
}
