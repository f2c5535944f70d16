package vellavex.utilities.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A {@link FutureTask} that keeps what its run threw, so the one who runs it can see the failure
 * without calling {@link #get()}.
 *
 * @param <T> the result type
 */
public class ExceptionExposingFutureTask<T> extends FutureTask<T> {

	private volatile Throwable _exception;

	/**
	 * Creates the task.
	 *
	 * @param callable the work to run
	 */
	public ExceptionExposingFutureTask(Callable<T> callable) {
		super(callable);
	}

	/** @return what the run threw, {@code null} when it did not fail (or did not run yet) */
	public Throwable getException() {
		return _exception;
	}

	@Override
	protected void setException(Throwable exception) {
		// Stored before the super call, so a thread that sees the failure through get() or
		// isDone() also finds it here. Cancellation does not pass through here and leaves it null.
		_exception = exception;
		super.setException(exception);
	}
}
