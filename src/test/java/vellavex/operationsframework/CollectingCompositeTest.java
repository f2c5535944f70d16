/*
 * Each test calls openWithTwoSteps to open a collecting composite on the shared history and
 * execute two renames, with a save point between them, into it. The tests then close it as one
 * undo step, step it between save points, abort it, or let another operation and another thread
 * join its transaction. After each test an abort runs, so no composite stays open for the next
 * test.
 */
package vellavex.operationsframework;

import static org.eclipse.core.commands.operations.IOperationHistory.EXECUTE;
import static org.eclipse.core.commands.operations.IOperationHistory.UNDO;
import static org.eclipse.core.commands.operations.OperationHistoryEvent.DONE;
import static org.eclipse.core.commands.operations.OperationHistoryEvent.OPERATION_ADDED;
import static org.eclipse.core.commands.operations.OperationHistoryEvent.OPERATION_REMOVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vellavex.operationsframework.CompositeOperationTest.names;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CollectingCompositeOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * Operations executed while a collecting composite is open are collected into it, stepped back and forward between its
 * save points, and closed as one undo step or aborted (J19); others join its transaction (J44).
 */
class CollectingCompositeTest extends FrameworkTestBase {

	/**
	 * Both are set by openWithTwoSteps, which gives each test a fresh repository and an object
	 * named A.
	 */
	private MDFRepository _repository;
	private MDFObject _a;

	@AfterEach
	void abortLeftOpenComposite() {
		// Runs even when an assertion failed before the test closed its composite.
		history.closeOperation(false, false, UNDO);
	}

	@Test
	void collectedOperationsCloseAsOneUndoStep() throws Exception {
		CollectingCompositeOperation composite = openWithTwoSteps();
		List<Integer> events = new ArrayList<>();
		// Records the event types in the order they are fired.
		IOperationHistoryListener listener = event -> events.add(event.getEventType());
		history.addOperationHistoryListener(listener);
		try {
			history.closeOperation(true, true, EXECUTE);
		} finally {
			// Removed in finally so a failing close does not leave the listener on the shared
			// history.
			history.removeOperationHistoryListener(listener);
		}
		// Closing fires three events in order: the open composite is removed, DONE, then it is
		// added back as a finished entry.
		assertEquals(List.of(OPERATION_REMOVED, DONE, OPERATION_ADDED), events);
		IUndoableOperation[] undoHistory = history.getUndoHistory(_repository.getUndoManager());
		// Two entries: the creation of A and then the closed composite.
		assertEquals(2, undoHistory.length);
		assertSame(composite, undoHistory[1]);
		// One undo reverts both renames, A2 back to A, and one redo brings back A2.
		assertTrue(history.undo(_repository.getUndoManager(), null, null).isOK());
		assertEquals("A", names(_a));
		assertTrue(history.redo(_repository.getUndoManager(), null, null).isOK());
		assertEquals("A2", names(_a));
	}

	@Test
	void stepsBackAndForwardBetweenSavePoints() throws Exception {
		CollectingCompositeOperation composite = openWithTwoSteps();
		// While the composite is open, history undo steps back only to the last save point, A2 to
		// A1, and getOperations then lists only the steps before it.
		assertTrue(history.undo(_repository.getUndoManager(), null, null).isOK());
		assertEquals("A1", names(_a));
		assertEquals(List.of("SavePoint", "rename"), labels(composite.getOperations()));
		// The undone rename is kept, so stepping forward to the next save point restores A2.
		assertTrue(composite.redoUntilNextSavePoint(null).isOK());
		assertEquals("A2", names(_a));

		// The first call goes back to A1, the second back to A.
		assertTrue(composite.undoUntilLastSavePoint(null, false).isOK());
		assertTrue(composite.undoUntilLastSavePoint(null, false).isOK());
		assertEquals("A", names(_a));
		// A third call finds no save point left and gives a WARNING status, not an error.
		assertEquals(IStatus.WARNING, composite.undoUntilLastSavePoint(null, false).getSeverity(), "no save point left");
		// A new operation after undoing everything leaves one save point and this rename; the
		// undone renames to A1 and A2 are gone.
		history.execute(rename(_repository, _a, "A3"), null, null);
		assertEquals(List.of("SavePoint", "rename"), labels(composite.getOperations()), "a new operation drops the steps undone");
	}

	@Test
	void secondCompositeIsRefusedAndAbortRestoresTheModel() throws Exception {
		openWithTwoSteps();
		// Only one collecting composite can be open at a time.
		assertThrows(IllegalStateException.class, () -> history.openOperation(new CollectingCompositeOperation("other", _repository), EXECUTE));
		// This combination of flags is refused and leaves the composite open; the model still
		// reads A2.
		assertThrows(IllegalArgumentException.class, () -> history.closeOperation(true, false, EXECUTE));
		assertEquals("A2", names(_a));
		// Aborting undoes both collected renames, and the history keeps only the entry for the
		// creation of A.
		history.closeOperation(false, false, UNDO);
		assertEquals("A", names(_a));
		assertEquals(1, history.getUndoHistory(_repository.getUndoManager()).length);
	}

	@Test
	void othersJoinTheOpenCompositesTransaction() throws Exception {
		CollectingCompositeOperation composite = openWithTwoSteps();
		AbstractModelOperation joining = rename(_repository, _a, "A3");
		((ICollectingOperationHistory)history).propagateOpenCompositeTransactionId(joining);
		String uuid = composite.getRegistrationUUID();
		assertNotNull(uuid);
		assertEquals(uuid, joining.getRegisteredTransactionUUID());
		// While the composite is open, another thread can register with its UUID.
		assertTrue(joinsFromAnotherThread(uuid), "the open composite's transaction runs");
		history.closeOperation(true, true, EXECUTE);
		// After the close, the same registration fails.
		assertFalse(joinsFromAnotherThread(uuid), "closing ends it");
	}

	/** Opens a collecting composite and executes a rename to A1, a save point and a rename to A2 into it. */
	private CollectingCompositeOperation openWithTwoSteps() throws Exception {
		_repository = openRepository();
		_a = createObject(_repository, "A");
		CollectingCompositeOperation composite = new CollectingCompositeOperation("collect", _repository);
		composite.addContext(_repository);
		// Opened before the renames, so the history collects them into the composite instead of
		// recording them as separate entries.
		history.openOperation(composite, EXECUTE);
		assertTrue(history.execute(rename(_repository, _a, "A1"), null, null).isOK());
		assertTrue(composite.addSavePoint());
		assertTrue(history.execute(rename(_repository, _a, "A2"), null, null).isOK());
		assertEquals(List.of("SavePoint", "rename", "SavePoint", "rename"), labels(composite.getOperations()));
		// The open composite is not yet in the undo history; the one entry is the creation of A.
		assertEquals(1, history.getUndoHistory(_repository.getUndoManager()).length);
		return composite;
	}

	private boolean joinsFromAnotherThread(String uuid) throws Exception {
		// Runs on a new thread so that the registration is checked from a thread other than the
		// test thread. get waits for it, and a failure comes back wrapped in an
		// ExecutionException.
		FutureTask<Boolean> registration = new FutureTask<>(() -> _repository.registerTransactionUUIDForOperation(uuid));
		new Thread(registration).start();
		return registration.get();
	}

	private static List<String> labels(List<IUndoableOperation> operations) {
		return operations.stream().map(IUndoableOperation::getLabel).toList();
	}
}
