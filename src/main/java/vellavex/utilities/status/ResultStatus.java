package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.status.nodsl.base.IResultStatus;

/**
 * An Eclipse {@link Status} that carries the result of the work it reports on.
 *
 * @param <T> the result type
 */
public class ResultStatus<T> extends Status implements IResultStatus<T> {

	/**
	 * Used only by the factory methods; the constructors take the plug-in id from the caller.
	 */
	private static final String PLUGIN_ID = "vellavex.utilities"; //$NON-NLS-1$

	/**
	 * Not set by the constructors, which leave it null. The factory methods set it right after
	 * construction.
	 */
	private T _result;

	/**
	 * Creates a status without result.
	 *
	 * @param severity the severity, one of the {@link IStatus} severities
	 * @param pluginId the id of the plug-in that reports it
	 * @param message the message
	 */
	public ResultStatus(int severity, String pluginId, String message) {
		this(severity, pluginId, message, null);
	}

	/**
	 * Creates a status without result.
	 *
	 * @param severity the severity, one of the {@link IStatus} severities
	 * @param pluginId the id of the plug-in that reports it
	 * @param message the message
	 * @param exception the exception that caused it, may be {@code null}
	 */
	public ResultStatus(int severity, String pluginId, String message, Throwable exception) {
		super(severity, pluginId, message, exception);
	}

	@Override
	public T getResult() {
		return _result;
	}

	/** @param result the result this status carries */
	protected void setResult(T result) {
		_result = result;
	}

	/**
	 * @param result the result
	 * @return an OK status carrying the result
	 */
	public static <T> ResultStatus<T> createOK(T result) {
		// OK, warning and cancel statuses built here carry an empty message.
		return create(IStatus.OK, result, "", null); //$NON-NLS-1$
	}

	/**
	 * @param result the result
	 * @return a warning status carrying the result
	 */
	public static <T> ResultStatus<T> createWarning(T result) {
		return create(IStatus.WARNING, result, "", null); //$NON-NLS-1$
	}

	/**
	 * @param result the result
	 * @return a cancel status carrying the result
	 */
	public static <T> ResultStatus<T> createCancel(T result) {
		return create(IStatus.CANCEL, result, "", null); //$NON-NLS-1$
	}

	/**
	 * @param message the error message
	 * @return an error status without result
	 */
	public static <T> ResultStatus<T> createError(String message) {
		// A bare createError(null) does not compile, because it matches both the String and the
		// Throwable overload; cast the argument to pick one.
		return create(IStatus.ERROR, null, message, null);
	}

	/**
	 * @param exception the exception that caused the error; its description becomes the status message
	 * @return an error status without result
	 */
	public static <T> ResultStatus<T> createError(Throwable exception) {
		// String.valueOf gives the class name and message, e.g. "java.lang.IllegalStateException:
		// gear broken", and "null" for a null exception.
		return create(IStatus.ERROR, null, String.valueOf(exception), exception);
	}

	/**
	 * @param message the error message
	 * @param exception the exception that caused the error, may be {@code null}
	 * @return an error status without result
	 */
	public static <T> ResultStatus<T> createError(String message, Throwable exception) {
		return create(IStatus.ERROR, null, message, exception);
	}

	/**
	 * @param result the result
	 * @param message the error message
	 * @param exception the exception that caused the error, may be {@code null}
	 * @return an error status carrying the result
	 */
	public static <T> ResultStatus<T> createError(T result, String message, Throwable exception) {
		// The only error factory that keeps a result; the other error factories leave it null.
		return create(IStatus.ERROR, result, message, exception);
	}

	private static <T> ResultStatus<T> create(int severity, T result, String message, Throwable exception) {
		ResultStatus<T> status = new ResultStatus<>(severity, PLUGIN_ID, message, exception);
		// Set after construction because no constructor takes a result.
		status.setResult(result);
		return status;
	}
}
