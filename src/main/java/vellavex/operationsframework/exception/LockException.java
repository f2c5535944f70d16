package vellavex.operationsframework.exception;

/**
 * Indicates, if one or more locks cannot be obtained
 */
public class LockException extends Exception {

	/**
	 * Fixed serial id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 6971880843592730341L;

	/**
	 * Constructs a {@link LockException}.
	 */
	public LockException() {
		// Thrown when one or more locks cannot be obtained; the constructors mirror those of
		// Exception.
		super();
	}

	/**
	 * Constructs a {@link LockException} with a message.
	 *
	 * @param message
	 *            The message describing this exception
	 */
	public LockException(String message) {
		super(message);
	}

	/**
	 * Constructs a {@link LockException} with the original cause.
	 * 
	 * @param cause
	 *            The original cause of this exception
	 */
	public LockException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a {@link LockException} with message and original cause.
	 * 
	 * @param message
	 *            The message describing this exception
	 * @param cause
	 *            The original cause of this exception
	 */
	public LockException(String message, Throwable cause) {
		// Keeps both the text and the underlying failure for the caller.
		super(message, cause);
	}
}
