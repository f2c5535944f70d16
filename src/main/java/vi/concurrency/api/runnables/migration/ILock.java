package vi.concurrency.api.runnables.migration;

/**
 * A lock held by a thread on a {@link ILockableResource}, handed from one thread to another.
 */
public interface ILock {
}
