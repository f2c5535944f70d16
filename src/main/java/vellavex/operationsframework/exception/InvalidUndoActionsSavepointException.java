package vellavex.operationsframework.exception;

/**
 * Thrown when a save point of an undo-actions collector is used in a way its state does not allow.
 */
public class InvalidUndoActionsSavepointException extends RuntimeException {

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
	public InvalidUndoActionsSavepointException(String message) {
		super(message);
	}
}
