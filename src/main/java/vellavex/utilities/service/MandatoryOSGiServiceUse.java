package vellavex.utilities.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The short use of an OSGi service that must be registered: it is got on creation through the
 * bundle context of the requester's bundle and released on {@link #close()}.
 *
 * @param <T> the service type
 */
public class MandatoryOSGiServiceUse<T> implements IShortTermedServiceUse<T> {

	private final BundleContext _context;
	private final ServiceReference<T> _reference;
	private final T _service;

	/**
	 * Gets the service.
	 *
	 * @param requester a class of the bundle that uses the service; when it belongs to no bundle
	 *            (or that bundle has no context), this class's bundle is used
	 * @param type the service type
	 * @throws IllegalStateException when no such service is registered (or there is no bundle
	 *             context to look it up)
	 */
	public MandatoryOSGiServiceUse(Class<?> requester, Class<T> type) {
		BundleContext context = contextOf(requester);
		// Falls back to this class's bundle when the requester belongs to no bundle or its bundle
		// has no context, e.g. because it is not started.
		_context = context != null ? context : contextOf(MandatoryOSGiServiceUse.class);
		_reference = _context != null ? _context.getServiceReference(type) : null;
		// getService can still give null, e.g. when the service was unregistered after its
		// reference was looked up.
		_service = _reference != null ? _context.getService(_reference) : null;
		// This one check covers a missing context, a missing reference and a null service alike.
		if (_service == null) {
			throw new IllegalStateException("Mandatory OSGi service " + type.getName() + " is not available"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static BundleContext contextOf(Class<?> type) {
		Bundle bundle = FrameworkUtil.getBundle(type);
		return bundle != null ? bundle.getBundleContext() : null;
	}

	@Override
	public T getService() {
		return _service;
	}

	@Override
	public void close() {
		try {
			// Releases the use counted by the getService call in the constructor, so each instance
			// should be closed once.
			_context.ungetService(_reference);
		} catch (IllegalStateException e) {
			// the bundle context is no longer valid: the framework released the service already
		}
	}
}
