package vellavex.operationsframework.exception;

/**
 * This exception indicates that Undo or Redo failed. It wraps the exception
 * which caused the failure.
 */
public class UnwindFailedException extends Exception {

	/**
	 * Fixed serial id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 573756382038586751L;

	private Exception _exception = null;
	
	/**
	 * The wrapped exception is kept in a field, not passed as the cause, so getCause stays null.
	 */
	public UnwindFailedException (Exception ex) {
		_exception = ex;
	}
	
	public Exception getWrappedException () {
		return _exception;
	}
}
