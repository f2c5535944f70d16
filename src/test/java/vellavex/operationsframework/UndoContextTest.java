/*
 * Builds a repository's undo context the way the application does. Before each test a new uniquely
 * named repository is created and a fresh TimeSliceSensitiveMDFUndoActionsCollector is attached to
 * it; after each test the collector's history is disposed and the collector detached. The tests
 * check that the collector becomes the repository's undo manager, that a second collector is
 * refused, and, calling the collector directly, its rules for executions, save points, suspension
 * and failure.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.exception.IllegalUndoActionCollectorStateException;
import vellavex.operationsframework.exception.InvalidUndoActionsSavepointException;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector.SavePoint;
import vellavex.operationsframework.mdf.TimeSliceSensitiveMDFUndoActionsCollector;
import vellavex.utilities.ISafeAutoCloseable;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J33: a repository's undo context, built and attached the way the application does it, and the recording rules
 * of the collector.
 */
class UndoContextTest extends FrameworkTestBase {

	/**
	 * Incremented per test, so each test gets a repository with a new name.
	 */
	private static int _repositories;

	private MDFRepository _repository;
	private TimeSliceSensitiveMDFUndoActionsCollector _collector;

	@BeforeEach
	void attach() {
		_repository = new MDFRepository("undoContext" + ++_repositories);
		_collector = TimeSliceSensitiveMDFUndoActionsCollector.buildUndoActionsCollector();
		_collector.setRepository(_repository);
	}

	@AfterEach
	void detach() {
		// History entries for this context are disposed first, so the next test starts with none.
		// Then the collector detaches from the repository.
		history.dispose(_collector, true, true, true);
		_collector.setRepository(null);
	}

	@Test
	void collectorBecomesTheUndoContextOfOperationsOnTheRepository() throws Exception {
		assertSame(_collector, _repository.getUndoManager());
		assertSame(_repository, _collector.getRepository());
		MDFObject block = createObject(_repository, "Engine");
		_repository.operationStarted(); // never finished: the collector's history listener resets it
		assertTrue(history.execute(rename(_repository, block, "Gearbox"), null, null).isOK());
		assertEquals(0, _repository.getOperationCount());
		assertTrue(history.undo(_collector, null, null).isOK());
		assertEquals("Engine", block.refGetValue(NAME));
	}

	@Test
	void onlyOneCollectorIsAttachedAtATime() {
		TimeSliceSensitiveMDFUndoActionsCollector second = TimeSliceSensitiveMDFUndoActionsCollector.buildUndoActionsCollector();
		second.setRepository(_repository); // refused and logged
		assertSame(_collector, _repository.getUndoManager());
		_repository.createObject(MDFObject.class, null, null, null); // outside an operation: recorded, with a warning
		// The change outside an operation is recorded only by the collector that was attached; the
		// refused one records nothing.
		assertEquals(1, _collector.getCollectedUndoActionsCount());
		assertEquals(0, second.getCollectedUndoActionsCount());

		_collector.setRepository(null);
		assertNull(_repository.getUndoManager());
		// After detaching, the repository has no undo manager and the collector has nothing to
		// undo.
		assertFalse(_collector.canUndo());
	}

	@Test
	void executionRecordsUntilItsOutermostStopAndAFailedOneRefusesChanges() {
		MDFObject block = _repository.createObject(MDFObject.class, null, null, null);
		// Cleared so the count check below starts from zero.
		_collector.clearUndoActions();
		// A save point needs a running execution.
		assertThrows(InvalidUndoActionsSavepointException.class, _collector::addSavePoint);
		String id = _collector.startExecution();
		assertNotNull(id);
		// A nested start returns null; only the outermost start gets an id.
		assertNull(_collector.startExecution());
		block.refSetValue(NAME, "Engine");
		SavePoint savePoint = _collector.addSavePoint();
		block.refSetValue(NAME, "Gearbox");
		try (ISafeAutoCloseable suspended = _collector.execWithSuspended()) {
			block.refSetValue(NAME, "Motor");
		}
		// Two actions: the changes to Engine and Gearbox. The change to Motor made while suspended
		// is not recorded.
		assertEquals(2, _collector.getCollectedUndoActionsCount());
		// Undoing to the save point removes the Gearbox action and leaves Engine. The save point
		// is then used up, so a second undo to it throws.
		_collector.undoUntilLastSavePoint(savePoint);
		assertEquals("Engine", block.refGetValue(NAME));
		assertThrows(InvalidUndoActionsSavepointException.class, () -> _collector.undoUntilLastSavePoint(savePoint));

		// The first stop only ends the nested start; the second ends the outermost one.
		_collector.stopExecution();
		assertTrue(_collector.isExecuting());
		_collector.stopExecution();
		assertFalse(_collector.isExecuting());
		// A wrong id is refused. The right id returns the one remaining action, the change to
		// Engine, and a null id then gives an empty list.
		assertThrows(InvalidUndoActionsSavepointException.class, () -> _collector.getAndResetAtomicUndoActions("other"));
		assertEquals(1, _collector.getAndResetAtomicUndoActions(id).size());
		assertEquals(List.of(), _collector.getAndResetAtomicUndoActions(null));
		_collector.startExecution();
		// After a failed execution the collector refuses further changes, and the value stays
		// Engine.
		_collector.executionFailed();
		assertThrows(IllegalUndoActionCollectorStateException.class, () -> block.refSetValue(NAME, "Motor"));
		assertEquals("Engine", block.refGetValue(NAME));
	}
}
