/*
 * A smoke test that the bundle is active with its activator started, and that the
 * IOperationHistory service, OperationHistoryFactory and the shared history field are one object.
 * It also checks that IOperationService is served by OperationService, and that a rename executes,
 * undoes and redoes through that history.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import ru.novosoft.mdf.ext.IOperationService;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * The framework started the bundle, SCR registered its components, and the history runs an operation.
 */
class StartTest extends FrameworkTestBase {

	@Test
	void bundleRunsInTheFramework() throws Exception {
		assertNotNull(OperationsFrameworkActivator.getContext(), "activator start did not run"); //$NON-NLS-1$
		Bundle bundle = OperationsFrameworkActivator.getContext().getBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// Because the service, the static factory and the history field are the same instance,
		// operations run through any of them share one undo history.
		assertSame(context().getService(context().getServiceReference(IOperationHistory.class)), history);
		assertSame(OperationHistoryFactory.getOperationHistory(), history);
		assertTrue(context().getService(context().getServiceReference(IOperationService.class)) instanceof OperationService);

		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine"); //$NON-NLS-1$
		// Round trip: Engine becomes Gearbox, undo gives Engine, redo gives Gearbox again.
		assertTrue(history.execute(rename(repository, block, "Gearbox"), null, null).isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Gearbox", block.refGetValue(NAME)); //$NON-NLS-1$
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertEquals("Engine", block.refGetValue(NAME)); //$NON-NLS-1$
		assertTrue(history.redo(repository.getUndoManager(), null, null).isOK());
		assertEquals("Gearbox", block.refGetValue(NAME)); //$NON-NLS-1$
	}
}
