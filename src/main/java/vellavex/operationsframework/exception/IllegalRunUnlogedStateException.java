package vellavex.operationsframework.exception;

/**
 * Thrown when an unlogged run of an undo-actions collector is started while another thread is
 * running one.
 */
public class IllegalRunUnlogedStateException extends RuntimeException {

	/**
	 * The exception carries only its message; the fixed serial version keeps the serialized form
	 * stable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with a message.
	 *
	 * @param message
	 *            the message describing this exception
	 */
	public IllegalRunUnlogedStateException(String message) {
		super(message);
	}
}
