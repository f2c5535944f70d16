/*
 * Stand-in for the model repository layer's MDFNonPersistentModelChangeException: a model change that cannot
 * be stored was attempted.
 */
package vi.mdf.nodsl.modeling.exceptions;

/** Thrown when a model change cannot be stored. */
public class MDFNonPersistentModelChangeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public MDFNonPersistentModelChangeException(String message) {
		super(message);
	}
}
