package vellavex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The services of a type registered in the OSGi framework, seen through the bundle context of
 * this class's bundle. Each {@link #iterator()} takes a fresh snapshot of the registrations, the
 * highest ranked first; it is empty when that bundle has no context (not started, or no framework).
 *
 * @param <T> the service type
 */
public class OSGiServiceIterable<T> implements Iterable<T> {

	private final Class<T> _type;
	private final String _serviceName;

	/**
	 * Creates the iterable.
	 *
	 * @param type the service type
	 * @param serviceName the name the services are registered under, {@code null} for the name of
	 *            the type
	 */
	public OSGiServiceIterable(Class<T> type, String serviceName) {
		_type = type;
		// A null name falls back to the type's name, the usual registration name.
		_serviceName = serviceName != null ? serviceName : type.getName();
	}

	@Override
	public Iterator<T> iterator() {
		// The bundle is looked up on every iteration; outside an OSGi framework it is null and the
		// result is empty.
		Bundle bundle = FrameworkUtil.getBundle(OSGiServiceIterable.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context == null) {
			return Collections.emptyIterator();
		}
		List<T> services = new ArrayList<>();
		try {
			// With a null filter, this returns null rather than an empty array when nothing is
			// registered.
			ServiceReference<?>[] references = context.getServiceReferences(_serviceName, null);
			if (references == null) {
				return Collections.emptyIterator();
			}
			// References order by ranking, then by service id. Reversed, the highest ranking comes
			// first, and among equal rankings the lowest id comes first.
			Arrays.sort(references, Collections.reverseOrder());
			for (ServiceReference<?> reference : references) {
				// getService returns null for a service unregistered meanwhile; isInstance rejects
				// null, so such an entry is skipped.
				Object service = context.getService(reference);
				// Services registered under the name but not of the type are skipped.
				if (_type.isInstance(service)) {
					services.add(_type.cast(service));
				}
				if (service != null) {
					// the snapshot keeps the objects; the framework need not hold them for us
					context.ungetService(reference);
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e); // cannot happen: no filter is given
		}
		return services.iterator();
	}
}
