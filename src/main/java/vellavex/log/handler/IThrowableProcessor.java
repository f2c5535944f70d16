package vellavex.log.handler;

import org.eclipse.core.runtime.IStatus;

/**
 * The application's service that decides how failures of operations are handled (reported,
 * shown, rethrown).
 */
public interface IThrowableProcessor {

	/**
	 * Handles a throwable.
	 *
	 * @param throwable the throwable
	 * @return whether the caller must rethrow it
	 */
	boolean handleThrowable(Throwable throwable);

	/**
	 * Handles an error status.
	 *
	 * @param status the status
	 * @return whether the caller must also log it
	 */
	boolean handleStatus(IStatus status);
}
