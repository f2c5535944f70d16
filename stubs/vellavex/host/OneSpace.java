/*
 * Stand-in for the desktop application that starts the OSGi framework and loads this bundle: boots Equinox
 * with one class space shared with the bundle, installs Felix SCR and the bundle, and starts them.
 */
package vellavex.host;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.Manifest;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import vellavex.operationsframework.OperationsFrameworkActivator;

/**
 * "One class space" Equinox: the system bundle exports, from this class path, every package that the bundle or
 * SCR imports (with the clause of the jar that exports it). Only SCR becomes a real bundle besides this one,
 * which is installed from where its classes were loaded and imports all of its own packages, so the framework,
 * SCR and the caller all use the same class-path classes.
 */
public final class OneSpace {

	private static final String FRAMEWORK = "org.eclipse.osgi", SCR = "org.apache.felix.scr"; //$NON-NLS-1$ //$NON-NLS-2$

	private OneSpace() {
	}

	/**
	 * Starts the framework with SCR and this bundle.
	 *
	 * @param storage the framework's storage folder, cleaned on start
	 * @return the started framework
	 * @throws Exception when the framework or a bundle does not start; the framework is stopped again then
	 */
	public static Framework start(Path storage) throws Exception {
		String self = OperationsFrameworkActivator.class.getProtectionDomain().getCodeSource().getLocation().toString();
		Map<String, Manifest> bundles = new LinkedHashMap<>(); // location -> manifest of what gets installed
		Map<String, String> exports = new HashMap<>(); // package -> export clause found on the class path
		for (URL url : Collections.list(OneSpace.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
			String location = url.toString().replaceFirst("^jar:(.*)!/META-INF/MANIFEST.MF$", "$1") //$NON-NLS-1$ //$NON-NLS-2$
					.replaceFirst("META-INF/MANIFEST.MF$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Manifest manifest;
			try (InputStream in = url.openStream()) {
				manifest = new Manifest(in);
			}
			String bsn = String.valueOf(manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME)).split(";")[0]; //$NON-NLS-1$
			if (bsn.equals(SCR) || location.equals(self)) {
				bundles.put("reference:" + location, manifest); //$NON-NLS-1$
			}
			for (ManifestElement export : header(manifest, Constants.EXPORT_PACKAGE)) { // Equinox exports its own; SCR keeps its own
				exports.putIfAbsent(export.getValue(), bsn.equals(FRAMEWORK) || bsn.equals(SCR) ? "" : export.toString()); //$NON-NLS-1$
			}
		}
		if (!bundles.containsKey("reference:" + self)) { //$NON-NLS-1$
			throw new IllegalStateException("no META-INF/MANIFEST.MF in " + self + ": run mvn process-classes"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Set<String> extra = new LinkedHashSet<>();
		for (Map.Entry<String, Manifest> bundle : bundles.entrySet()) {
			for (ManifestElement imported : header(bundle.getValue(), Constants.IMPORT_PACKAGE)) { // own private packages have no clause
				String clause = exports.getOrDefault(imported.getValue(), bundle.getKey().endsWith(self) ? imported.getValue() : ""); //$NON-NLS-1$
				if (!clause.isEmpty() && !clause.startsWith("java.")) { //$NON-NLS-1$
					extra.add(clause);
				}
			}
		}
		Framework framework = java.util.ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, storage.toAbsolutePath().toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", extra))); //$NON-NLS-1$
		framework.start();
		try {
			for (String location : bundles.keySet()) {
				Bundle installed = framework.getBundleContext().installBundle(location);
				if (location.endsWith(self)) {
					ClassPathBundles.project = installed;
				}
			}
			for (Bundle installed : framework.getBundleContext().getBundles()) {
				if (installed.getBundleId() != Constants.SYSTEM_BUNDLE_ID) {
					installed.start();
				}
			}
			return framework;
		} catch (Exception e) {
			stop(framework); // else Equinox's non-daemon threads keep the JVM alive
			throw e;
		}
	}

	/**
	 * Stops the framework and waits for it, so the bundle's activator stop runs.
	 *
	 * @param framework the framework
	 * @throws Exception when stopping fails
	 */
	public static void stop(Framework framework) throws Exception {
		framework.stop();
		framework.waitForStop(10_000);
	}

	/**
	 * Polls for up to 5 s (SCR may activate components asynchronously).
	 *
	 * @param supplier what to wait for
	 * @return its first non-null value, or null
	 * @throws InterruptedException when interrupted
	 */
	public static <T> T await(Supplier<T> supplier) throws InterruptedException {
		T value;
		for (long end = System.nanoTime() + 5_000_000_000L; (value = supplier.get()) == null && System.nanoTime() < end;) {
			Thread.sleep(10);
		}
		return value;
	}

	private static ManifestElement[] header(Manifest manifest, String name) throws Exception {
		ManifestElement[] elements = ManifestElement.parseHeader(name, manifest.getMainAttributes().getValue(name));
		return elements == null ? new ManifestElement[0] : elements;
	}
}
