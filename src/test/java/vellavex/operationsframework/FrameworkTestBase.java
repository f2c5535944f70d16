package vellavex.operationsframework;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.host.HostServices;
import vellavex.host.OneSpace;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * Starts the framework once per test JVM through the launcher of the start command, registers the host
 * application's services, and stops the framework at exit.
 */
public abstract class FrameworkTestBase {

	/** The feature the tests change. */
	protected static final String NAME = "name"; //$NON-NLS-1$

	/** The running framework. */
	protected static Framework framework;

	/** The history, got the way the application gets it. */
	protected static ISchedulingOperationHistory history;

	/**
	 * Numbers the repositories so that every call gets a name of its own, "test1", "test2" and so
	 * on, across all test classes in the JVM.
	 */
	private static final AtomicInteger REPOSITORIES = new AtomicInteger();

	@BeforeAll
	static synchronized void startFramework() throws Exception {
		// @BeforeAll runs for every test class. The null check under the class lock starts the
		// framework only for the first class; later classes share it and its history.
		if (framework == null) {
			framework = OneSpace.start(Path.of("target/osgi-test")); //$NON-NLS-1$
			// The framework is stopped at JVM exit rather than after each class, so it is not
			// restarted per class. A failure while stopping can only be printed.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					OneSpace.stop(framework);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
			HostServices.register(context());
			history = OneSpace.await(OperationsFrameworkActivator::getOperationHistory);
		}
	}

	/** @return the system bundle's context, which shares the class-path types with the bundle */
	protected static BundleContext context() {
		return framework.getBundleContext();
	}

	/** @return a new local repository with its undo context attached */
	protected static MDFRepository openRepository() {
		return HostServices.openRepository("test" + REPOSITORIES.incrementAndGet()); //$NON-NLS-1$
	}

	/**
	 * Creates an object in an operation of its own, so that the creation is not taken into the next operation.
	 *
	 * @param repository the repository
	 * @param name the object's name
	 * @return the object
	 */
	protected static MDFObject createObject(MDFRepository repository, String name) throws Exception {
		// The result is held in a one-element array because the lambda cannot assign a local
		// variable.
		MDFObject[] created = new MDFObject[1];
		history.execute(operation(repository, "create " + name, () -> { //$NON-NLS-1$
			created[0] = repository.createObject(MDFObject.class, null, null, null);
			created[0].refSetValue(NAME, name);
		}), null, null);
		return created[0];
	}

	/**
	 * @param repository the repository the operation works on
	 * @param label the label
	 * @param change what the operation does
	 * @return a model operation with the repository's context
	 */
	protected static AbstractModelOperation operation(MDFRepository repository, String label, Runnable change) {
		AbstractModelOperation operation = new AbstractModelOperation(label) {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				change.run();
				return Status.OK_STATUS;
			}
		};
		// Tests later look the operation up under the repository's undo manager.
		operation.addContext(repository);
		return operation;
	}

	/**
	 * @param repository the repository the operation works on
	 * @param object the object to rename
	 * @param name its new name
	 * @return a model operation labelled "rename" that sets the object's name
	 */
	protected static AbstractModelOperation rename(MDFRepository repository, MDFObject object, String name) {
		return operation(repository, "rename", () -> object.refSetValue(NAME, name)); //$NON-NLS-1$
	}
}
