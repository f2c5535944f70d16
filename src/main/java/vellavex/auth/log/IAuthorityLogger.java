package vellavex.auth.log;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A service that records which operations were allowed or denied (an audit log of rights use).
 */
public interface IAuthorityLogger {

	/**
	 * Records the outcome of the permission check of an operation.
	 *
	 * @param operation the operation
	 * @param access whether it was executed or denied
	 */
	void log(IUndoableOperation operation, ExtendedOperationAuthorityAccess access);
}
