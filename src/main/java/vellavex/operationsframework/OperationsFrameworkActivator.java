/*
 * Records the bundle context on start, opens a tracker for IUndoContextProvider services, and
 * looks up the operation history service lazily on first request, keeping it cached until stop
 * clears the tracker, the cached history and the context. getOperationHistory reads the stored
 * context, so it works only between start and stop.
 */
package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class OperationsFrameworkActivator implements BundleActivator {

	public static final String PLUGIN_ID = "vellavex.operationsframework";

	// The plug-in context
	private static BundleContext context;

	/**
	 * Cached result of the first successful lookup. Reset to null in stop so the next call looks
	 * up the service again.
	 */
	private static ISchedulingOperationHistory _operationHistory;

	private static ServiceTracker<IUndoContextProvider, IUndoContextProvider> _undoContextProviderTracker;

	public static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		OperationsFrameworkActivator.context = bundleContext;

		_undoContextProviderTracker = new ServiceTracker<>(bundleContext, IUndoContextProvider.class, null);
		_undoContextProviderTracker.open();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Assumes start ran first; otherwise the tracker is null here.
		_undoContextProviderTracker.close();
		_undoContextProviderTracker = null;
		// The history of this context is looked up again after a restart.
		_operationHistory = null;

		OperationsFrameworkActivator.context = null;
	}

	/**
	 * Synchronized so that concurrent first calls do the lookup only once. If no IOperationHistory
	 * service is registered, nothing is cached, null is returned, and the next call tries again.
	 * The registered service is cast to ISchedulingOperationHistory, so a plain history fails with
	 * a ClassCastException.
	 */
	public static synchronized ISchedulingOperationHistory getOperationHistory() {
		if (_operationHistory == null) {
			ServiceReference<IOperationHistory> serviceReference = getContext()
					.getServiceReference(IOperationHistory.class);
			if (serviceReference != null) {
				_operationHistory = (ISchedulingOperationHistory) getContext().getService(serviceReference);
			}
		}
		return _operationHistory;
	}

	@Deprecated
	public static IUndoContextProvider getUndoContextProvider() {
		// Returns one of the tracked providers, or null while none is registered.
		return _undoContextProviderTracker.getService();
	}

}
