package vellavex.auth.log;

/**
 * The outcome of the permission check of an operation, as reported to {@link IAuthorityLogger}s.
 */
public enum ExtendedOperationAuthorityAccess {
	/** The operation was allowed and is executed. */
	EXECUTED,
	/** The operation was denied. */
	EXECUTION_DENIED
}
