package vellavex.utilities;

/**
 * The registration of a listener, returned when it is added.
 */
@FunctionalInterface
public interface IListenerRegistration {

	/** Removes the listener again. */
	void unregister();
}
