package vellavex.operationsframework.exception;

/**
 * Thrown when an undo-actions collector gets an undo action while it is in a state that forbids
 * it.
 */
public class IllegalUndoActionCollectorStateException extends RuntimeException {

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
	public IllegalUndoActionCollectorStateException(String message) {
		super(message);
	}
}
