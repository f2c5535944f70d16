/*
 * Stand-in for the model repository layer's AdditionalModificationStateUtil: finds the registered
 * IAdditionalModificationStateHandler service.
 */
package vi.mdf.nodsl.modeling.util.modification;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/** Access to the lock and check-out handler service. */
public final class AdditionalModificationStateUtil {

	private AdditionalModificationStateUtil() {
	}

	/** @return the registered handler, or null when none is registered or OSGi is not running */
	public static IAdditionalModificationStateHandler getAdditionalModificationStateHandler() {
		Bundle bundle = FrameworkUtil.getBundle(AdditionalModificationStateUtil.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<IAdditionalModificationStateHandler> reference = context == null ? null
				: context.getServiceReference(IAdditionalModificationStateHandler.class);
		return reference == null ? null : context.getService(reference);
	}
}
