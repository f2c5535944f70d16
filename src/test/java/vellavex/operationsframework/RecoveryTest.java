/*
 * Tests what happens when a model operation's undo or redo fails: the repository's undo and redo
 * history is emptied, its delta model goes back to the size it had before the redo, and the
 * context records and undoes operations again afterwards. A second test shows that two cases leave
 * the history in place: a WARNING from undo, and an ERROR from an operation that is not an
 * AbstractModelOperation. Each test fills the history through history.execute, makes the next undo
 * or redo fail, expects an ExecutionException, and then checks the history lengths.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.event.AbstractHookingMDFReadOnlySummarizableFeatureListener;

/**
 * Recovery after a failed undo or redo: the history asks the host's {@code IWorkbenchRestarter} to reload the
 * repositories (the host's restarter drops the undo history of their contexts and resets their collectors) and the
 * caller gets the error.
 */
class RecoveryTest extends FrameworkTestBase {

	/** The reload gives the repository a fresh undo state: an operation executed afterwards is recorded and undoes. */
	@Test
	void failedRedoReloadsTheRepository() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		history.undo(repository.getUndoManager(), null, null);
		// The size is taken after the undo and before the failing redo, so the check below shows
		// the redo's changes were reverted.
		int size = repository.getDeltaModel().getSize();
		// This listener throws on every batch of feature events, so the redo's model changes make
		// the redo fail.
		AbstractHookingMDFReadOnlySummarizableFeatureListener failing = new AbstractHookingMDFReadOnlySummarizableFeatureListener() {
			@Override
			public void eventsOccured(List<MDFFeatureEvent> events) {
				throw new IllegalStateException("listener failed"); //$NON-NLS-1$
			}
		};
		failing.registerOn(repository);
		List<Integer> events = new ArrayList<>();
		// Only event types are kept; the test needs just the OPERATION_NOT_OK notification.
		IOperationHistoryListener listener = event -> events.add(event.getEventType());
		history.addOperationHistoryListener(listener);
		try {
			assertThrows(ExecutionException.class, () -> history.redo(repository.getUndoManager(), null, null));
		} finally {
			// Both listeners are removed in finally, so the execute and undo later in this test
			// run without the failing listener.
			history.removeOperationHistoryListener(listener);
			failing.unregister();
		}
		assertEquals(0, history.getUndoHistory(repository.getUndoManager()).length, "reloaded: the history is dropped");
		assertEquals(0, history.getRedoHistory(repository.getUndoManager()).length);
		assertEquals(size, repository.getDeltaModel().getSize(), "the redone save point is reverted");
		assertTrue(events.contains(OperationHistoryEvent.OPERATION_NOT_OK));

		// The name is read after recovery, so the undo below is checked against the value the
		// reload left, not against a fixed string.
		Object name = block.refGetValue(NAME);
		IUndoableOperation axle = rename(repository, block, "Axle");
		assertTrue(history.execute(axle, null, null).isOK());
		assertSame(axle, history.getUndoOperation(repository.getUndoManager()), "the reloaded context records operations again");
		history.undo(repository.getUndoManager(), null, null);
		assertEquals(name, block.refGetValue(NAME));
	}

	@Test
	void warningOrNonModelOperationDoesNotReload() throws Exception {
		MDFRepository repository = openRepository();
		createObject(repository, "Engine");
		AbstractModelOperation modelOperation = new AbstractModelOperation("model") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
				return Status.warning("undone in part");
			}
		};
		modelOperation.addContext(repository);
		history.execute(modelOperation, null, null);
		assertThrows(ExecutionException.class, () -> history.undo(repository.getUndoManager(), null, null));
		// Two entries remain: the one recorded before modelOperation and modelOperation itself. An
		// undo that returns a WARNING does not remove it.
		assertEquals(2, history.getUndoHistory(repository.getUndoManager()).length, "a warning does not reload");

		// This is a plain AbstractOperation, not an AbstractModelOperation, so its ERROR from undo
		// takes the non-model path.
		IUndoableOperation plain = new AbstractOperation("plain") {
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
				return Status.error("not undone");
			}
		};
		// The context is the repository's undo manager, the same context that the history.undo
		// call below asks about.
		plain.addContext(repository.getUndoManager());
		history.execute(plain, null, null);
		assertThrows(ExecutionException.class, () -> history.undo(repository.getUndoManager(), null, null));
		// Three entries: the two from the first half plus plain, which stays after its failed
		// undo.
		assertEquals(3, history.getUndoHistory(repository.getUndoManager()).length, "not a model operation: no reload");
	}
}
