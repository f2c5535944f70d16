package vellavex.operationsframework;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import vellavex.host.OneSpace;

/**
 * Starts the framework once per test JVM through the launcher of the start command, and stops it at exit.
 */
public abstract class FrameworkTestBase {

	/** The running framework. */
	protected static Framework framework;

	@BeforeAll
	static synchronized void startFramework() throws Exception {
		if (framework == null) {
			framework = OneSpace.start(Path.of("target/osgi-test")); //$NON-NLS-1$
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					OneSpace.stop(framework);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
	}

	/** @return the system bundle's context, which shares the class-path types with the bundle */
	protected static BundleContext context() {
		return framework.getBundleContext();
	}
}
