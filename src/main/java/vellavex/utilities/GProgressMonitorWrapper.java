package vellavex.utilities;

import org.eclipse.core.runtime.IProgressMonitor;

import com.itiv.generalStore.utilities.GProgressMonitor;

/**
 * A {@link GProgressMonitor} over an Eclipse {@link IProgressMonitor}.
 */
public class GProgressMonitorWrapper implements GProgressMonitor {

	private final IProgressMonitor _monitor;

	/**
	 * Creates the wrapper.
	 *
	 * @param monitor the wrapped Eclipse monitor, may be {@code null}
	 */
	public GProgressMonitorWrapper(IProgressMonitor monitor) {
		_monitor = monitor;
	}

	@Override
	public boolean isCanceled() {
		// A null monitor is never canceled. Otherwise each check asks the wrapped monitor, so a
		// later cancel is seen.
		return _monitor != null && _monitor.isCanceled();
	}
}
