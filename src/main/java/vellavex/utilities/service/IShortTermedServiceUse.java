package vellavex.utilities.service;

/**
 * The use of a service for a short time, e.g. in a try-with-resources block: the service is
 * released on {@link #close()}.
 *
 * @param <T> the service type
 */
public interface IShortTermedServiceUse<T> extends AutoCloseable {

	/** @return the service */
	T getService();

	/** Releases the service. */
	@Override
	void close();
}
