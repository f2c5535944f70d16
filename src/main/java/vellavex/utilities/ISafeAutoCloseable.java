package vellavex.utilities;

/**
 * An {@link AutoCloseable} whose {@link #close()} throws no checked exception.
 */
@FunctionalInterface
public interface ISafeAutoCloseable extends AutoCloseable {

	/** A closeable that does nothing on close. */
	ISafeAutoCloseable NOOP = () -> {
		// nothing to close
	};

	/** Releases what this object holds. */
	@Override
	void close();
}
