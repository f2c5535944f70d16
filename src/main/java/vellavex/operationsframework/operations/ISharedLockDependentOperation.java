package vellavex.operationsframework.operations;

/**
 * API internal shared lock dependent operations.
 * @deprecated not needed anymore
 */
@Deprecated
public interface ISharedLockDependentOperation {

	// markup interface only
		
}
