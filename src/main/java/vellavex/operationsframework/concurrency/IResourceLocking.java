package vellavex.operationsframework.concurrency;

/**
 * OSGi service type of the resource-locking service that the operation history binds as an
 * optional reference.
 */
public interface IResourceLocking {
	// service type only
}
