/*
 * Stand-in for the application's handler of a repository's model scope.
 */
package vellavex.mdf;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vellavex.utilities.concurrent.ICallable;

/** The model scope of a repository: it is active unless switched off for a while. */
public class MdfScopeHandler {

	private boolean _disabled;

	/** @return a handle that switches the scope off until it is closed */
	public MDFAutoCloseable execWithDisabledScope() {
		boolean wasDisabled = _disabled;
		_disabled = true;
		return () -> _disabled = wasDisabled;
	}

	/** @return whether the scope is active */
	public boolean isScopeActive() {
		return !_disabled;
	}

	/**
	 * Runs the callable with the scope switched off.
	 *
	 * @return the callable's result
	 */
	public <R, E extends Exception> R runScopeDisabled(ICallable<R, E> callable) throws E {
		try (MDFAutoCloseable disabled = execWithDisabledScope()) {
			return callable.call();
		}
	}
}
