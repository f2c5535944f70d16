/*
 * Part of the stand-in for the desktop application that starts the framework: lets FrameworkUtil.getBundle(c)
 * answer this bundle for its classes, which the one class space loads from the class path.
 */
package vellavex.host;

import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Maps classes loaded from the bundle's class-path location to the installed bundle.
 */
public final class ClassPathBundles implements FrameworkUtilHelper {

	/** The installed bundle, set by {@link OneSpace#start}. */
	static volatile Bundle project;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		Bundle bundle = project;
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		return bundle != null && source != null && bundle.getLocation().equals("reference:" + source.getLocation()) //$NON-NLS-1$
				? Optional.of(bundle) : Optional.empty();
	}
}
