/*
 * Exercises model operations built on the framework's base classes through the shared operation
 * history. Each test opens a repository and builds an operation whose hooks change model objects.
 * It executes the operation with history.execute, then checks the model and the undo history.
 * Rename records the hooks it passes so a test can assert their order; anonymous subclasses cover
 * child creation, tried-and-undone changes, a change that clears the stacks and dry runs.
 * Operations are given the repository with addContext, and the tests then undo and redo them
 * through repository.getUndoManager().
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.exception.InvalidUndoActionsSavepointException;
import vellavex.operationsframework.operations.AbstractCreateChildOperation;
import vellavex.operationsframework.operations.AbstractLockDependantModelOperation;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.AbstractModelOperationWithCancel;
import vellavex.operationsframework.operations.AbstractNotUndoableModelOperation;
import vellavex.operationsframework.operations.DummyOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J23, J34 to J36: model operations written on the framework's base classes run, undo and redo as their hooks
 * say; changes tried and undone inside an operation; changes that cannot be undone; dry runs.
 */
class ModelOperationTest extends FrameworkTestBase {

	/**
	 * Shared failure status that hooks return to refuse or fail; the tests compare the history's
	 * result against this same instance.
	 */
	private static final IStatus ERROR = new Status(IStatus.ERROR, "test", "failed");

	/** Renames the object in execModelChange; records the hooks it passed. */
	private static class Rename extends AbstractLockDependantModelOperation {
		/**
		 * Hook names appended in call order, so a test can compare the whole sequence at once.
		 */
		final List<String> _hooks = new ArrayList<>();
		private final MDFObject _object;
		/**
		 * Both statuses start OK; a test sets one of them to ERROR before executing to make the
		 * operation refuse or fail.
		 */
		IStatus _preExec = Status.OK_STATUS;
		IStatus _result = Status.OK_STATUS;

		Rename(MDFRepository repository, MDFObject object) {
			// The lock-dependent base takes the id of the repository's context as well as the
			// label.
			super("rename", repository.getContext().getId());
			_object = object;
			addContext(repository);
		}

		@Override
		protected IStatus additionalPreExec() {
			_hooks.add("pre");
			// The test with a non-OK value here expects only "pre" to be recorded, so this status
			// decides whether execModelChange runs at all.
			return _preExec;
		}

		@Override
		protected IStatus execModelChange(IProgressMonitor monitor, IAdaptable info) {
			_hooks.add("exec");
			// The single model change; the tests expect it gone when _result is not OK and the
			// "revert" hook has run.
			_object.refSetValue(NAME, "Gearbox");
			return _result;
		}

		@Override
		protected void postExec() {
			_hooks.add("post");
		}

		@Override
		protected void postRevertExec() {
			_hooks.add("revert");
		}
	}

	@Test
	void createChildAndDummyOperationsRunUndoAndRedo() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject parent = createObject(repository, "Vehicle");
		MDFObject[] child = new MDFObject[1];
		// The base class supplies _parent and _compositeRole from the constructor arguments, here
		// the parent and its "parts" role.
		AbstractCreateChildOperation create = new AbstractCreateChildOperation("create", parent, MDFObject.class, "parts") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				// The child is kept in a one-element array because the anonymous class can only
				// write to an effectively final local, and the test reads it afterwards.
				child[0] = repository.createObject(MDFObject.class, _parent, _compositeRole.getName(), null);
				return Status.OK_STATUS;
			}
		};
		create.addContext(repository);

		assertTrue(history.execute(create, null, null).isOK());
		assertEquals(List.of(child[0]), parent.refGetValue("parts"));
		// Undo is expected to remove the child from the repository and leave "parts" null, not an
		// empty list.
		assertTrue(history.undo(context, null, null).isOK());
		assertFalse(repository.contains(child[0]));
		assertNull(parent.refGetValue("parts"));
		assertTrue(history.redo(context, null, null).isOK());
		assertEquals(List.of(child[0]), parent.refGetValue("parts"));

		// DummyOperation changes nothing but still becomes the top undo step, so undoing it leaves
		// the created child in place.
		DummyOperation dummy = new DummyOperation();
		dummy.addContext(repository);
		assertTrue(history.execute(dummy, null, null).isOK());
		assertSame(dummy, history.getUndoOperation(context));
		history.undo(context, null, null);
		assertTrue(repository.contains(child[0]));
	}

	/** Hooks run in order; a refused pre-exec skips exec; a failing exec is reverted; an instance runs only once. */
	@Test
	void refusedFailingOrRepeatedOperationsChangeNothing() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		Rename refused = new Rename(repository, block);
		refused._preExec = ERROR;
		Rename failing = new Rename(repository, block);
		failing._result = ERROR;

		assertEquals(ERROR, history.execute(refused, null, null));
		assertEquals(List.of("pre"), refused._hooks);
		// A failing exec runs "revert" instead of "post", and the name stays "Engine".
		assertEquals(ERROR, history.execute(failing, null, null));
		assertEquals(List.of("pre", "exec", "revert"), failing._hooks);
		assertEquals("Engine", block.refGetValue(NAME));
		// One step only, so neither the refused nor the failing operation is recorded in the undo
		// history.
		assertEquals(1, history.getUndoHistory(repository.getUndoManager()).length);

		Rename once = new Rename(repository, block);
		history.execute(once, null, null);
		assertEquals(List.of("pre", "exec", "post"), once._hooks);
		history.execute(rename(repository, block, "Axle"), null, null);
		// Executing the same instance a second time is expected to fail with ERROR and leave the
		// later rename to "Axle" untouched.
		assertEquals(IStatus.ERROR, history.execute(once, null, null).getSeverity());
		assertEquals("Axle", block.refGetValue(NAME));
	}

	@Test
	void runAndUndoRollsBackTheTriedChanges() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		// Carries runAndUndo's return value out of exec so the test can check it.
		Object[] tried = new Object[1];
		AbstractModelOperation operation = new AbstractModelOperation("try") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				block.refSetValue(NAME, "Gearbox");
				// runAndUndo returns the supplier's value, here "Axle", then rolls back everything
				// the supplier changed. The name therefore falls back to "Gearbox" and the note to
				// null, while the earlier "Gearbox" stays as the operation's own change.
				tried[0] = runAndUndo(() -> {
					block.refSetValue(NAME, "Axle");
					block.refSetValue("note", "tried");
					return block.refGetValue(NAME);
				});
				return Status.OK_STATUS;
			}
		};
		operation.addContext(repository);

		assertTrue(history.execute(operation, null, null).isOK());
		assertEquals("Axle", tried[0]);
		assertEquals("Gearbox", block.refGetValue(NAME));
		assertNull(block.refGetValue("note"));
		// Undoing the operation reverts its kept change, giving "Engine".
		history.undo(repository.getUndoManager(), null, null);
		assertEquals("Engine", block.refGetValue(NAME));
		AbstractModelOperation idle = operation(repository, "idle", () -> {});
		// idle is built but never executed, and calling runAndUndo on it is expected to throw.
		assertThrows(InvalidUndoActionsSavepointException.class, () -> idle.runAndUndo(() -> null));
	}

	@Test
	void notUndoableOperationClearsBothStacks() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		// The undo leaves the rename on the redo stack, so the next check proves the redo side is
		// cleared too.
		history.undo(context, null, null);
		assertTrue(history.execute(new AbstractNotUndoableModelOperation("convert") {
			{
				addContext(repository);
			}

			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				block.refSetValue(NAME, "Axle");
				return Status.OK_STATUS;
			}
		}, null, null).isOK());

		assertEquals("Axle", block.refGetValue(NAME));
		// The change stays applied, but the operation leaves nothing to undo or redo.
		assertFalse(history.canUndo(context));
		assertFalse(history.canRedo(context));
	}

	/** A dry run returns its CANCEL or ERROR status with the model unchanged; a lower severity becomes ERROR. */
	@Test
	void dryRunReturnsItsStatusAndChangesNothing() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		// Worked cases with Eclipse severities: CANCEL is 8, so max(8, ERROR 4) expects 8; OK is
		// 0, so max(0, 4) expects ERROR.
		for (IStatus result : new IStatus[] { Status.CANCEL_STATUS, Status.OK_STATUS }) {
			AbstractModelOperationWithCancel dryRun = new AbstractModelOperationWithCancel("dry run") {
				@Override
				protected IStatus execWithCancel(IProgressMonitor monitor, IAdaptable info) {
					// This change must be gone after each run whatever status is returned.
					block.refSetValue(NAME, "Gearbox");
					return result;
				}
			};
			dryRun.addContext(repository);
			assertEquals(Math.max(result.getSeverity(), IStatus.ERROR), history.execute(dryRun, null, null).getSeverity());
			assertEquals("Engine", block.refGetValue(NAME));
		}
		// One step only, so neither dry run is recorded in the undo history.
		assertEquals(1, history.getUndoHistory(repository.getUndoManager()).length);
	}
}
