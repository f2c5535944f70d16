/*
 * Exercises the unlogged runs of MDFUndoActionsCollector: runUnlogged with a PostAction,
 * runUnloggedAuto, runForDiagramSynchronization and runUnloggedWithAutoLock. Each test makes
 * changes inside a run and checks that no history event is sent and no undo entry is added. It
 * then checks that the changes are undone together with the last operation, or with the next one,
 * as chosen. Further cases cover a run inside a running operation, runs that fail with unchecked
 * or checked exceptions, a null PostAction and a run attempted from another thread while one is
 * active.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.host.HostServices;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector.PostAction;
import vellavex.operationsframework.mdf.MDFUndoActionsCollector;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.modification.LockTable;
import vi.status.nodsl.base.IResultStatus;

/**
 * J22: unlogged changes through the undo-actions collector add no undo step and send no history event; they are
 * undone with the last (or the next) operation of the context.
 */
class UnloggedRunTest extends FrameworkTestBase {

	/**
	 * The repositories used here have an MDFUndoActionsCollector as their undo manager.
	 */
	private static MDFUndoActionsCollector collector(MDFRepository repository) {
		return (MDFUndoActionsCollector) repository.getUndoManager();
	}

	@Test
	void unloggedChangesJoinTheLastOperation() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		// A snapshot of the undo history, to show that the runs below add no entry.
		IUndoableOperation[] before = history.getUndoHistory(context);
		List<OperationHistoryEvent> events = new ArrayList<>();
		IOperationHistoryListener listener = events::add;
		history.addOperationHistoryListener(listener);
		IResultStatus<String> result;
		try {
			result = collector(repository).runUnlogged(() -> {
				block.refSetValue("note", "synced");
				return "done";
			}, PostAction.TO_LAST_OPERATION);
			assertTrue(collector(repository).runUnloggedAuto(() -> block.refSetValue("color", "red")).isOK());
			assertTrue(collector(repository).runForDiagramSynchronization(() -> block.refSetValue("layout", "x")).isOK());
		} finally {
			history.removeOperationHistoryListener(listener);
		}

		assertEquals("done", result.getResult());
		assertEquals("synced", block.refGetValue("note"));
		// The list stays empty: none of the three runs sends a history event.
		assertEquals(List.of(), events);
		assertArrayEquals(before, history.getUndoHistory(context));
		// One undo reverts the rename and all three unlogged changes: note, color and layout are
		// unset again and the name is Engine.
		assertTrue(history.undo(context, null, null).isOK());
		assertNull(block.refGetValue("note"));
		assertNull(block.refGetValue("color"));
		assertNull(block.refGetValue("layout"));
		assertEquals("Engine", block.refGetValue(NAME));
	}

	/** The next operation is the one the collector approved last; it keeps actions added before it runs. */
	@Test
	void unloggedChangeJoinsTheNextOperation() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		AbstractModelOperation next = rename(repository, block, "Gearbox");
		IOperationHistoryListener listener = event -> {
			// The run happens while next is about to execute, so TO_NEXT_OPERATION attaches the
			// change to next, and undoing next removes it.
			if (event.getEventType() == OperationHistoryEvent.ABOUT_TO_EXECUTE && event.getOperation() == next) {
				collector(repository).runUnlogged(() -> block.refSetValue("note", "synced"), PostAction.TO_NEXT_OPERATION);
			}
		};
		history.addOperationHistoryListener(listener);
		try {
			history.execute(next, null, null);
		} finally {
			history.removeOperationHistoryListener(listener);
		}

		assertEquals("synced", block.refGetValue("note"));
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertNull(block.refGetValue("note"));
		assertEquals("Engine", block.refGetValue(NAME));
	}

	@Test
	void autoLockRunTakesTheLocksAndKeepsTheRedoStack() throws Exception {
		// nanoTime keeps the repository id unique. The repository's user is alice, who should end
		// up holding the lock.
		String id = "server" + System.nanoTime();
		MDFRepository repository = HostServices.attachUndoContext(new MDFRepository(id, id, "alice", "engineer"));
		IUndoContext context = repository.getUndoManager();
		MDFObject gear = createObject(repository, "Gear");
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		history.undo(context, null, null);
		IUndoableOperation redo = history.getRedoOperation(context);
		// No lock on gear before the run.
		assertNull(LockTable.of(repository).holder(gear.refMofId()));

		assertTrue(collector(repository).runUnloggedWithAutoLock(() -> gear.refSetValue("note", "synced")).isOK());

		assertEquals("alice", LockTable.of(repository).holder(gear.refMofId()));
		assertSame(redo, history.getRedoOperation(context));
		// The redo operation is still the same one. The undo history holds two entries, the two
		// creations, while the rename sits on the redo stack, so the run added no entry.
		assertEquals(2, history.getUndoHistory(context).length);
		history.undo(context, null, null);
		// Undoing the latest entry also clears note, because the run's change joined that entry.
		assertNull(gear.refGetValue("note"));
	}

	/** Inside a running operation the run joins it; a failing run is rolled back to where it began. */
	@Test
	void insideAnOperationTheRunJoinsIt() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		// An array, so the lambda can hand the failed run's status back to the test.
		IResultStatus<?>[] failed = new IResultStatus<?>[1];
		history.execute(operation(repository, "rename", () -> {
			block.refSetValue(NAME, "Gearbox");
			// Inside a running operation, TO_NEXT_OPERATION still joins the running one, so the
			// undo below removes note together with the rename.
			collector(repository).runUnlogged(() -> block.refSetValue("note", "synced"), PostAction.TO_NEXT_OPERATION);
			// This run fails, so only its own change to Axle is rolled back. Gearbox and note, set
			// earlier in the same operation, remain.
			failed[0] = collector(repository).runUnlogged(() -> {
				block.refSetValue(NAME, "Axle");
				throw new IllegalStateException("broken");
			}, PostAction.TO_LAST_OPERATION);
		}), null, null);

		assertEquals(IStatus.ERROR, failed[0].getSeverity());
		assertEquals("Gearbox", block.refGetValue(NAME));
		assertEquals("synced", block.refGetValue("note"));
		history.undo(repository.getUndoManager(), null, null);
		assertEquals("Engine", block.refGetValue(NAME));
		assertNull(block.refGetValue("note"));
	}

	@Test
	void failingRunsAreRefusedOrRolledBack() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		MDFUndoActionsCollector collector = collector(repository);

		// A null PostAction is refused with an exception instead of a status.
		assertThrows(IllegalArgumentException.class, () -> collector.runUnlogged(() -> block.refSetValue("note", "x"), null));
		IResultStatus<Object> result = collector.runUnlogged(() -> {
			block.refSetValue("note", "x");
			throw new IllegalStateException("broken");
		}, PostAction.TO_LAST_OPERATION);

		// The failure becomes an ERROR status, and the change to note is rolled back.
		assertEquals(IStatus.ERROR, result.getSeverity());
		assertNull(block.refGetValue("note"));
		// Undo and redo of the last entry do not bring back note, so the rolled-back change was
		// not recorded.
		history.undo(context, null, null);
		history.redo(context, null, null);
		assertNull(block.refGetValue("note"));
	}

	/** A callable that throws a checked exception is rolled back as well, and the operations before it still undo. */
	@Test
	void runFailingWithACheckedExceptionIsRolledBack() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);

		// A checked exception from the callable is turned into an ERROR status in the same way.
		IResultStatus<Object> result = collector(repository).runUnlogged(() -> {
			block.refSetValue("note", "x");
			throw new Exception("broken");
		}, PostAction.TO_LAST_OPERATION);

		assertEquals(IStatus.ERROR, result.getSeverity());
		assertNull(block.refGetValue("note"));
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertEquals("Engine", block.refGetValue(NAME));
	}

	/** A nested run on the same thread leaves the outer run holding the collector; other threads stay refused. */
	@Test
	void nestedRunKeepsOtherThreadsOut() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		MDFUndoActionsCollector collector = collector(repository);
		// An array, so the other thread can hand back its status.
		IStatus[] other = new IStatus[1];

		assertTrue(collector.runUnlogged(() -> {
			// A nested run on the same thread goes through inside the outer run.
			collector.runUnlogged(() -> block.refSetValue("note", "inner"), PostAction.TO_LAST_OPERATION);
			// The outer run is still active while this thread tries its own run. The join waits up
			// to 10 seconds before the outer run returns.
			Thread thread = new Thread(() -> other[0] = collector.runUnlogged(() -> block.refSetValue("color", "red"), PostAction.TO_LAST_OPERATION));
			thread.start();
			thread.join(10000);
			return "outer";
		}, PostAction.TO_LAST_OPERATION).isOK());

		// The other thread's run gets an ERROR status, and its change to color is never made.
		assertEquals(IStatus.ERROR, other[0].getSeverity());
		assertNull(block.refGetValue("color"));
	}
}
