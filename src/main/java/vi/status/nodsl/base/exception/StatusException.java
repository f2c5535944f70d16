package vi.status.nodsl.base.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * An exception that carries a status, e.g. to pass a failed result up as a cause.
 */
public class StatusException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient because IStatus is not serializable, so after deserialization this is null.
	 */
	private final transient IStatus _status;

	/**
	 * Creates the exception with the message and exception of a status.
	 *
	 * @param status the status
	 */
	public StatusException(IStatus status) {
		// status must not be null; its message and exception become this exception's own.
		super(status.getMessage(), status.getException());
		_status = status;
	}

	/** @return the status */
	public IStatus getStatus() {
		return _status;
	}
}
