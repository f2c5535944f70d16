/*
 * Tests the shared operation history through its public calls, with expected event sequences as
 * the main evidence. Before each test a fresh repository is opened, its undo manager becomes the
 * context, and an object named Engine is created in its own operation, so every undo stack starts
 * with "create Engine". The recorder listener is attached only after that creation and turns each
 * event into "TYPE label". The inner Rename operation sets the object's name and has switches to
 * refuse execution, refuse undo or return a chosen status. Tests then compare model values, stack
 * contents and recorded events.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import vellavex.mdf.filesupport.MDFFileCreationParameter;
import vellavex.operationsframework.mdf.MDFUndoActionsCollector;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.utilities.IListenerRegistration;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * The history's core: execute, undo, redo, undo/redo of one operation, undo until, inspecting and limiting the
 * stacks, flushing, adding and replacing operations, and the events listeners get for all of it.
 */
class HistoryCoreTest extends FrameworkTestBase {

	/**
	 * Event type names in the order of the OperationHistoryEvent constants, which start at 1, so
	 * index 0 is an empty placeholder and TYPES[4] is "DONE".
	 */
	private static final String[] TYPES = { "", "ABOUT_TO_EXECUTE", "ABOUT_TO_REDO", "ABOUT_TO_UNDO", "DONE", "OPERATION_ADDED",
			"OPERATION_CHANGED", "OPERATION_NOT_OK", "OPERATION_REMOVED", "REDONE", "UNDONE" };

	private final List<String> _events = new ArrayList<>();
	/**
	 * Records each event as its type name plus the operation label, for example "DONE rename
	 * Gearbox", so whole sequences can be compared as one list.
	 */
	private final IOperationHistoryListener _recorder = event -> _events.add(TYPES[event.getEventType()] + " "
			+ event.getOperation().getLabel());
	private MDFRepository _repository;
	private IUndoContext _context;
	private MDFObject _block;

	@BeforeEach
	void setUp() throws Exception {
		// Each test gets its own repository and undo context, so stacks left on the shared static
		// history by earlier tests cannot show up here.
		_repository = openRepository();
		_context = _repository.getUndoManager();
		// Runs before the listener is added, so the "create Engine" events are not in _events, but
		// the operation still sits at the bottom of the undo stack.
		_block = createObject(_repository, "Engine");
		history.addOperationHistoryListener(_recorder);
	}

	@AfterEach
	void tearDown() {
		// The history is static and shared across tests, so a listener left attached would keep
		// recording into a finished test's list.
		history.removeOperationHistoryListener(_recorder);
	}

	@Test
	void executeSetsTheValueStacksTheOperationAndNotifies() throws Exception {
		Rename rename = new Rename("Gearbox");
		// Saves the log size first because the logger is shared and already has entries from
		// earlier tests; the new entry is then read at that index.
		List<OperationHistoryLoggingEntry> log = ((IOperationHistoryLogger) history).getOperationHistoryLoggingEntries();
		int logged = log.size();

		assertTrue(history.execute(rename, null, null).isOK());

		assertEquals("Gearbox", _block.refGetValue(NAME));
		assertSame(rename, history.getUndoOperation(_context));
		assertEquals(0, history.getRedoHistory(_context).length);
		assertEquals(List.of("ABOUT_TO_EXECUTE rename Gearbox", "DONE rename Gearbox", "OPERATION_ADDED rename Gearbox"), _events);
		assertEquals(logged + 1, log.size());
		// The test expects the entry text to contain the action, the label, the simple class name
		// in brackets and the operation's hash code.
		assertTrue(log.get(logged).toString().contains("EXECUTE rename Gearbox (Rename):" + rename.hashCode()), log.get(logged).toString());
	}

	@Test
	void executeRefusesWhatCannotRunAndRevertsWhatFails() throws Exception {
		Rename refused = new Rename("Refused");
		// canExecuteDelegate now returns false, so the history must refuse the operation before
		// running it; _runs staying 0 and no events prove it never started.
		refused._executable = false;
		IStatus status = history.execute(refused, null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(3, status.getCode());
		assertEquals(0, refused._runs);
		assertEquals(List.of(), _events);

		Rename twice = new Rename("Twice");
		assertTrue(history.execute(twice, null, null).isOK());
		// Executing an instance that is already in the history is refused, so _runs stays 1 and
		// the undo stack holds only "create Engine" and "Twice".
		assertEquals(IStatus.ERROR, history.execute(twice, null, null).getSeverity());
		assertEquals(1, twice._runs);
		assertEquals(2, history.getUndoHistory(_context).length);

		// Undoing Twice moves it onto the redo stack, which the failing execution below is
		// expected to flush.
		history.undo(_context, null, null);
		_events.clear();
		Rename failing = new Rename("Broken");
		failing._result = Status.error("broken");
		// Broken runs and returns an error, so the history reverts its change: the name is back to
		// Engine and only "create Engine" stays on the undo stack.
		assertEquals(IStatus.ERROR, history.execute(failing, null, null).getSeverity());
		assertEquals("Engine", _block.refGetValue(NAME));
		assertEquals(1, history.getUndoHistory(_context).length);
		// the redo stack is flushed even though the execution failed
		assertEquals(List.of("ABOUT_TO_EXECUTE rename Broken", "OPERATION_REMOVED rename Twice", "OPERATION_NOT_OK rename Broken"),
				_events);
		// the context takes the next operation
		assertTrue(history.execute(new Rename("After"), null, null).isOK());
		// Undoing After restores Engine, showing the failed operation left no change of its own
		// between them.
		assertTrue(history.undo(_context, null, null).isOK());
		assertEquals("Engine", _block.refGetValue(NAME));
	}

	@Test
	void operationWithoutAStatusIsAborted() throws Exception {
		// A plain Eclipse operation, not a model operation, whose execute returns null instead of
		// a status.
		AbstractOperation silent = new AbstractOperation("silent") {
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
				return null;
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
				return Status.OK_STATUS;
			}
		};
		// The context is added directly because this class does not take the repository the way
		// model operations do.
		silent.addContext(_context);
		assertSame(IOperationHistory.OPERATION_INVALID_STATUS, history.execute(silent, null, null));
		assertEquals(List.of("ABOUT_TO_EXECUTE silent", "OPERATION_NOT_OK silent"), _events);
		// Only "create Engine" remains, so the aborted operation was not added to the undo stack.
		assertEquals(1, history.getUndoHistory(_context).length);
	}

	@Test
	void undoAndRedoRestoreTheValuesAndMoveTheOperation() throws Exception {
		Rename rename = new Rename("Gearbox");
		history.execute(rename, null, null);
		_events.clear();

		assertTrue(history.undo(_context, null, null).isOK());
		assertEquals("Engine", _block.refGetValue(NAME));
		assertSame(rename, history.getRedoOperation(_context));
		assertTrue(history.canRedo(_context));

		assertTrue(history.redo(_context, null, null).isOK());
		assertEquals("Gearbox", _block.refGetValue(NAME));
		assertSame(rename, history.getUndoOperation(_context));
		assertFalse(history.canRedo(_context));
		assertEquals(List.of("ABOUT_TO_UNDO rename Gearbox", "UNDONE rename Gearbox", "ABOUT_TO_REDO rename Gearbox",
				"REDONE rename Gearbox"), _events);
	}

	@Test
	void undoAndRedoRefuseWhenThereIsNothingOrItCannot() throws Exception {
		// A fresh repository has had no operation yet, so both of its stacks are empty.
		IUndoContext empty = openRepository().getUndoManager();
		assertSame(IOperationHistory.NOTHING_TO_UNDO_STATUS, history.undo(empty, null, null));
		assertSame(IOperationHistory.NOTHING_TO_REDO_STATUS, history.redo(empty, null, null));
		assertThrows(AssertionFailedException.class, () -> history.undo(null, null, null));
		assertThrows(AssertionFailedException.class, () -> history.redo(null, null, null));

		Rename stuck = new Rename("Stuck");
		history.execute(stuck, null, null);
		// Switched off after execution, so Stuck is on the undo stack but its canUndo now reports
		// false.
		stuck._undoable = false;
		_events.clear();
		IStatus status = history.undo(_context, null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(3, status.getCode());
		assertEquals("Stuck", _block.refGetValue(NAME));
		// canUndo of the context follows the top operation's own canUndo, so it is false even
		// though the stack is not empty.
		assertFalse(history.canUndo(_context));
		assertEquals(List.of(), _events);
	}

	@Test
	void undoOrRedoOperationOnlyForTheLatest() throws Exception {
		Rename first = new Rename("A");
		Rename second = new Rename("B");
		history.execute(first, null, null);
		history.execute(second, null, null);
		_events.clear();

		// Only the latest operation of the context may be undone alone; asking for first while
		// second is on top is cancelled, with only an OPERATION_NOT_OK event.
		assertEquals(IStatus.CANCEL, history.undoOperation(first, null, null).getSeverity());
		assertEquals("B", _block.refGetValue(NAME));
		assertSame(second, history.getUndoOperation(_context));
		assertEquals(List.of("OPERATION_NOT_OK rename A"), _events);

		assertTrue(history.undoOperation(second, null, null).isOK());
		assertEquals("A", _block.refGetValue(NAME));
		assertTrue(history.redoOperation(second, null, null).isOK());
		assertEquals("B", _block.refGetValue(NAME));
		assertThrows(AssertionFailedException.class, () -> history.undoOperation(null, null, null));
	}

	@Test
	void undoUntilUndoesTheOperationAndAllLaterOnes() throws Exception {
		Rename a = new Rename("A");
		Rename b = new Rename("B");
		Rename c = new Rename("C");
		// Executes A, B and C in order, so C is the top of the undo stack.
		for (IUndoableOperation operation : List.of(a, b, c)) {
			history.execute(operation, null, null);
		}
		_events.clear();

		// Undoes from the top down to b inclusive: first C, then B, leaving A as the current name.
		new UndoUntilExecutor().undoUntil(history, b);

		assertEquals("A", _block.refGetValue(NAME));
		assertSame(a, history.getUndoOperation(_context));
		// The redo array ends with the next operation to redo, so after undoing C then B it reads
		// c, b.
		assertArrayEquals(new IUndoableOperation[] { c, b }, history.getRedoHistory(_context));
		assertEquals(List.of("ABOUT_TO_UNDO rename C", "UNDONE rename C", "ABOUT_TO_UNDO rename B", "UNDONE rename B"), _events);

		// not in the history: everything is undone, then NOTHING_TO_UNDO ends the loop
		new UndoUntilExecutor().undoUntil(history, new Rename("never run"));
		assertFalse(history.canUndo(_context));
		// The loop also undoes "create Engine", so the object's name has no value left.
		assertNull(_block.refGetValue(NAME));
	}

	@Test
	void inspectTheStacksOfOneContext() throws Exception {
		// Right after setUp the only entry is the creation of Engine.
		IUndoableOperation create = history.getUndoOperation(_context);
		Rename a = new Rename("A");
		Rename b = new Rename("B");
		history.execute(a, null, null);
		history.execute(b, null, null);
		// An operation on another repository carries another context and must not appear in this
		// context's stacks.
		createObject(openRepository(), "Other");

		assertArrayEquals(new IUndoableOperation[] { create, a, b }, history.getUndoHistory(_context));
		IOutOfTimelineOperationHistory timeline = (IOutOfTimelineOperationHistory) history;
		assertSame(a, timeline.getPreviousUndoOperationForOperation(b, _context));
		assertTrue(history.canUndo(_context));
		assertFalse(history.canRedo(_context));

		history.undo(_context, null, null);
		history.undo(_context, null, null);
		// Undoing B then A leaves the redo array as b, a, with a last and therefore next to redo.
		assertArrayEquals(new IUndoableOperation[] { b, a }, history.getRedoHistory(_context));
		assertSame(a, history.getRedoOperation(_context));
		assertSame(b, timeline.getNextRedoOperationForOperation(a, _context));
		assertSame(create, history.getUndoOperation(_context));
		assertThrows(AssertionFailedException.class, () -> history.getUndoOperation(null));
		assertThrows(AssertionFailedException.class, () -> history.getRedoHistory(null));
	}

	@Test
	void limitDropsTheOldestEntries() throws Exception {
		// Twenty is the limit a context gets when none was set.
		assertEquals(20, history.getLimit(_context));
		Rename a = new Rename("A");
		Rename b = new Rename("B");
		history.execute(a, null, null);
		history.execute(b, null, null);
		_events.clear();

		// Lowering the limit trims at once: with create, A and B stacked, the oldest entry "create
		// Engine" is removed before C runs.
		history.setLimit(_context, 2);
		assertArrayEquals(new IUndoableOperation[] { a, b }, history.getUndoHistory(_context));
		Rename c = new Rename("C");
		history.execute(c, null, null);
		assertArrayEquals(new IUndoableOperation[] { b, c }, history.getUndoHistory(_context));
		// With limit 2, C pushes out A after it is done but before its own OPERATION_ADDED event.
		assertEquals(List.of("OPERATION_REMOVED create Engine", "ABOUT_TO_EXECUTE rename C", "DONE rename C",
				"OPERATION_REMOVED rename A", "OPERATION_ADDED rename C"), _events);

		assertThrows(AssertionFailedException.class, () -> history.setLimit(_context, -1));
		history.undo(_context, null, null);
		// After the undo, B is on the redo stack; limit 0 empties both stacks.
		history.setLimit(_context, 0);
		assertEquals(0, history.getUndoHistory(_context).length);
		assertEquals(0, history.getRedoHistory(_context).length);
		history.execute(new Rename("D"), null, null);
		assertEquals("D", _block.refGetValue(NAME));
		// With limit 0 the operation still changes the model but is never kept for undo.
		assertEquals(0, history.getUndoHistory(_context).length);
		// disposing the context drops its limit
		history.dispose(_context, false, false, true);
		// The last dispose argument flushes the context itself, which resets its limit to the
		// default of 20.
		assertEquals(20, history.getLimit(_context));
	}

	@Test
	void disposeFlushesTheStacksTellsFlushUndoListenersAndClearsFileBackups() throws Exception {
		MDFRepository other = openRepository();
		Rename shared = new Rename("Shared");
		// Shared belongs to both repositories' contexts, so flushing one context must leave it in
		// the other.
		shared.addContext(other);
		history.execute(shared, null, null);
		Path local = Files.writeString(Files.createTempFile("doc", ".txt"), "content");
		MDFFile[] file = new MDFFile[1];
		// Creates a model file from the temporary text file inside an operation of _repository, so
		// undoing it is part of this context's history.
		history.execute(operation(_repository, "add file", () -> file[0] = _repository.getFileManager()
				.createMDFFile(new MDFFileCreationParameter(_block, DocClass.class, local.toFile(), null)).getResult()), null, null);
		history.undo(_context, null, null);
		// After the undo the file object still carries its content, which the flush below is
		// expected to clear.
		assertNotNull(file[0].refGetValue("content"));
		int[] flushes = new int[1];
		IListenerRegistration registration = ((MDFUndoActionsCollector) _context).addFlushUndoListener(() -> flushes[0]++);
		_events.clear();
		try {
			// Flushes the undo and redo stacks but not the context itself, so its limit stays as
			// it was.
			history.dispose(_context, true, true, false);
		} finally {
			registration.unregister();
			Files.delete(local);
		}

		assertFalse(history.canUndo(_context));
		assertFalse(history.canRedo(_context));
		// The flush-undo listener registered on the context's collector is called once for the
		// whole dispose.
		assertEquals(1, flushes[0]);
		assertNull(file[0].refGetValue("content"));
		// an operation of more contexts only loses the flushed one
		assertSame(shared, history.getUndoOperation(other.getUndoManager()));
		assertFalse(shared.hasContext(_context));
		// Only create Engine and add file are reported removed; Shared is not, because it stays in
		// the history under the other context.
		assertEquals(List.of("OPERATION_REMOVED create Engine", "OPERATION_REMOVED add file"), _events);
	}

	@Test
	void addReplaceAndChangeAnnounceTheirEvents() throws Exception {
		Rename outside = new Rename("Outside");
		// Executed directly, outside the history, so no history events occur and add below only
		// stacks it.
		assertTrue(outside.execute(null, null).isOK());
		history.add(outside);
		assertSame(outside, history.getUndoOperation(_context));
		assertTrue(history.undo(_context, null, null).isOK());
		assertEquals("Engine", _block.refGetValue(NAME));
		// Redone so that Outside is again on top of the undo stack for the replacement below.
		history.redo(_context, null, null);

		IUndoableOperation create = history.getUndoHistory(_context)[0];
		Rename first = new Rename("first");
		Rename second = new Rename("second");
		_events.clear();
		// The replacements take Outside's place, with first ending on top: the stack reads create,
		// second, first.
		history.replaceOperation(outside, new Rename[] { first, second });
		assertArrayEquals(new IUndoableOperation[] { create, second, first }, history.getUndoHistory(_context));
		history.operationChanged(first);
		// Outside is no longer in the history, so this call and the replacement below it produce
		// no events.
		history.operationChanged(outside);
		history.replaceOperation(outside, new Rename[] { new Rename("unknown") });
		assertEquals(List.of("OPERATION_REMOVED rename Outside", "OPERATION_ADDED rename first", "OPERATION_ADDED rename second",
				"OPERATION_CHANGED rename first"), _events);
		// The history checks for a null operation with an assertion and throws
		// AssertionFailedException.
		assertThrows(AssertionFailedException.class, () -> history.add(null));
	}

	@Test
	void listenerServicesAreBoundAndThrowingListenersSwallowedOutsideTestRuns() throws Exception {
		List<OperationHistoryEvent> received = new ArrayList<>();
		// A listener registered as a service is picked up by the history without an explicit add
		// call.
		ServiceRegistration<IOperationHistoryListener> registration = context().registerService(IOperationHistoryListener.class,
				received::add, null);
		try {
			history.execute(new Rename("Service"), null, null);
		} finally {
			registration.unregister();
		}
		history.execute(new Rename("After"), null, null);
		// Three events come from Service (ABOUT_TO_EXECUTE, DONE, OPERATION_ADDED); After adds
		// none because the service was unregistered first.
		assertEquals(3, received.size());
		assertSame(history, received.get(2).getHistory());
		assertEquals("rename Service", received.get(2).getOperation().getLabel());

		IOperationHistoryListener throwing = event -> {
			throw new IllegalStateException("listener fault");
		};
		history.addOperationHistoryListener(throwing);
		// The property is saved so the finally block can restore exactly its earlier value,
		// including its absence.
		String testCaseRun = System.getProperty("testCaseRun");
		try {
			System.clearProperty("testCaseRun");
			_events.clear();
			// With the property cleared, the throwing listener's exception is swallowed: execution
			// succeeds and the recorder still gets all three events.
			assertTrue(history.execute(new Rename("Swallowed"), null, null).isOK());
			assertEquals(3, _events.size());
			System.setProperty("testCaseRun", "true");
			// With testCaseRun set to true, the same listener fault is expected to surface as an
			// AssertionError.
			assertThrows(AssertionError.class, () -> history.operationChanged(history.getUndoOperation(_context)));
		} finally {
			history.removeOperationHistoryListener(throwing);
			if (testCaseRun == null) {
				System.clearProperty("testCaseRun");
			} else {
				System.setProperty("testCaseRun", testCaseRun);
			}
		}
	}

	/** Renames the block; execution, undo and its result can be switched. */
	private final class Rename extends AbstractModelOperation {

		private final String _value;
		boolean _executable = true;
		boolean _undoable = true;
		IStatus _result = Status.OK_STATUS;
		/**
		 * Counts exec calls, so tests can show a refused or rejected operation did not run.
		 */
		int _runs;

		Rename(String value) {
			super("rename " + value);
			_value = value;
			// The operation takes the repository as its context, so every Rename lands on
			// _context's stacks.
			addContext(_repository);
		}

		@Override
		protected boolean canExecuteDelegate() {
			// Read by the history before it runs the operation; false makes it refuse execution
			// without events.
			return _executable;
		}

		@Override
		public boolean canUndo() {
			// Combines the switch with the base class's own check, so turning the switch off
			// blocks undo.
			return _undoable && super.canUndo();
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			_runs++;
			_block.refSetValue(NAME, _value);
			// Returning an error here makes the history revert the change instead of stacking it.
			return _result;
		}
	}

	/** A file type of the model, and its class proxy. */
	interface Doc extends MDFFile {
	}

	/**
	 * Used as the file class when the test creates a model file from a local text file.
	 */
	interface DocClass extends MDFClass<Doc> {
	}
}
