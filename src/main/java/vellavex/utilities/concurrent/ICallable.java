package vellavex.utilities.concurrent;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} whose {@link #call()} throws only the given exception type.
 *
 * @param <R> the result type
 * @param <E> the exception type the call may throw
 */
@FunctionalInterface
public interface ICallable<R, E extends Exception> extends Callable<R> {

	/**
	 * Computes the result.
	 *
	 * @return the result
	 * @throws E when the computation fails
	 */
	@Override
	R call() throws E;
}
