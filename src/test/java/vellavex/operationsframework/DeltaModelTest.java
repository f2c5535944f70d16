/*
 * Follows the repository's delta model size across execute, undo and redo, taking the size after
 * the block "Engine" is created as the baseline. Each executed change adds one save point, undo
 * removes it and redo restores it. An operation whose exec returns an error has its change
 * reverted. When an operation leaves the delta model pointing at an object that no longer exists,
 * validation after execution fails and the history undoes the whole operation, keeping it off the
 * undo stack.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.deltamodel.IDeltaModel;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.Messages;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * The delta model (the record of unsaved changes) follows each operation, undo and redo through its save points,
 * and a failed validation undoes the operation.
 */
class DeltaModelTest extends FrameworkTestBase {

	@Test
	void executeUndoAndRedoMoveTheSavePoints() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		IDeltaModel deltaModel = repository.getDeltaModel();
		int size = deltaModel.getSize();

		history.execute(rename(repository, block, "Gearbox"), null, null);
		history.execute(operation(repository, "describe", () -> block.refSetValue("text", "gears")), null, null);
		assertEquals(size + 2, deltaModel.getSize());
		history.undo(repository.getUndoManager(), null, null);
		history.undo(repository.getUndoManager(), null, null);
		assertEquals(size, deltaModel.getSize());
		history.redo(repository.getUndoManager(), null, null);
		// Trace: the size is baseline+2 after rename and describe; undoing describe and then
		// rename reaches the baseline; one redo replays the rename only.
		assertEquals(size + 1, deltaModel.getSize(), "only the rename's save point comes back");

		AbstractModelOperation failing = new AbstractModelOperation("fail") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				block.refSetValue(NAME, "Axle");
				return Status.error("refused");
			}
		};
		failing.addContext(repository);
		// The exec set "Axle" before returning the error, and the history reverts it, so the name
		// stays at the redone "Gearbox" and the size at baseline+1.
		assertEquals(IStatus.ERROR, history.execute(failing, null, null).getSeverity());
		assertEquals(size + 1, deltaModel.getSize(), "the failed operation's change is reverted");
		assertEquals("Gearbox", block.refGetValue(NAME));
	}

	@Test
	void failedValidationUndoesTheOperation() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		int size = repository.getDeltaModel().getSize();
		// takes its part back by replaying its undo actions through the collector, which the delta model does not hear of
		AbstractModelOperation operation = new AbstractModelOperation("rebuild") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				repository.createObject(MDFObject.class, block, "parts", null);
				IMDFUndoActionsCollector collector = getCollector().get(0);
				// Undoes the part creation recorded under this execution id, so the part is gone
				// while the delta model still records its creation; validation later finds it
				// missing.
				collector.undo(null, collector.getAndResetAtomicUndoActions(getExecutionId(collector)), null);
				block.refSetValue(NAME, "Gearbox");
				return Status.OK_STATUS;
			}
		};
		operation.addContext(repository);

		IStatus status = history.execute(operation, null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.getString("ExtendableOperationHistory.validateDeltaModel"), status.getMessage());
		assertTrue(status.getChildren()[0].getChildren()[0].getMessage().endsWith("no longer exists."));
		assertEquals("Engine", block.refGetValue(NAME));
		assertEquals(size, repository.getDeltaModel().getSize());
		// The failed operation is not kept: the top of the undo stack is still the creation of the
		// block.
		assertEquals("create Engine", history.getUndoOperation(repository.getUndoManager()).getLabel());
	}
}
