package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J42: the activator gives the registered undo-context provider until it is stopped. Stopping the bundle itself
 * would make SCR dispose the history the tests share, so the activator's stop and start are called with the bundle's
 * context.
 */
class ActivatorTest extends FrameworkTestBase {

	@Test
	void givesTheRegisteredUndoContextProviderUntilStopped() throws Exception {
		IUndoContextProvider provider = context().getService(context().getServiceReference(IUndoContextProvider.class));
		assertSame(provider, OperationsFrameworkActivator.getUndoContextProvider());
		BundleContext bundleContext = OperationsFrameworkActivator.getContext();
		OperationsFrameworkActivator activator = new OperationsFrameworkActivator();
		// Calls the activator directly with the bundle's context, so the shared history stays
		// alive.
		activator.stop(bundleContext);
		try {
			assertNull(OperationsFrameworkActivator.getContext());
			// With the context cleared, looking up the provider fails with a NullPointerException.
			assertThrows(NullPointerException.class, OperationsFrameworkActivator::getUndoContextProvider);
		} finally {
			// Restarts in finally so later tests get the context back even if an assertion fails.
			activator.start(bundleContext);
		}
		assertSame(provider, OperationsFrameworkActivator.getUndoContextProvider());
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		// Undoing the creation checks that the restarted activator hands out a working history.
		assertTrue(OperationsFrameworkActivator.getOperationHistory().undo(repository.getUndoManager(), null, null).isOK());
		assertFalse(repository.contains(block));
	}
}
