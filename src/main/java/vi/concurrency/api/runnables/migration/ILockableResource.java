package vi.concurrency.api.runnables.migration;

/**
 * A resource that threads lock while they work on it.
 */
public interface ILockableResource {

	/** @return whether the current thread holds an open lock on the resource */
	boolean isOpenLock();
}
