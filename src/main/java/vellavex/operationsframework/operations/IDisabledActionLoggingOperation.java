package vellavex.operationsframework.operations;

/**
 * <p>
 * Marker interface which when implemented by an IUndoableOperation execution will not create any event to inform
 * about changes which the operation has.
 * </p>
 *
 */
public interface IDisabledActionLoggingOperation {
	// marker interface to define ActionLoggingCommit suppression for the execution of the operation
}
