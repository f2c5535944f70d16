package vellavex.operationsframework;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.util.OperationHistoryUtil;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J24: work dispatched to the history runs once no operation runs, and its future gives the work's result or failure.
 */
class DispatchTest extends FrameworkTestBase {

	/** J24: dispatched inside a nested operation, the work runs only after the outermost operation finished. */
	@Test
	void dispatchedWorkRunsAfterTheOutermostOperation() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		List<Future<String>> futures = new ArrayList<>();
		// A one-element array lets the lambda record a value for the assertion below.
		boolean[] doneBeforeOuterEnds = new boolean[1];
		history.execute(operation(repository, "outer", () -> {
			// The result shows when the work ran. "Gearbox" means after the outer rename; "false"
			// means no operation was running any more.
			Callable<String> work = () -> block.refGetValue(NAME) + " " + history.hasRunningOperationForContext(repository.getUndoManager());
			run(operation(repository, "inner", () -> futures.add(history.dispatch(work))));
			// The inner operation has ended but the outer one still runs, so the work must still
			// be queued.
			doneBeforeOuterEnds[0] = futures.get(0).isDone();
			block.refSetValue(NAME, "Gearbox");
		}), null, null);
		assertFalse(doneBeforeOuterEnds[0]);
		assertEquals("Gearbox false", futures.get(0).get(5, SECONDS));
	}

	/** On an idle history the work runs at once, also through OperationHistoryUtil; its failure comes out of the future. */
	@Test
	void idleHistoryRunsWorkAtOnce() throws Exception {
		// On an idle history the work runs synchronously and its value comes back directly.
		assertEquals(42, OperationHistoryUtil.dispatchAndGetResult(() -> 42));
		Future<Object> failed = OperationHistoryUtil.dispatch(() -> {
			throw new IllegalStateException("broken");
		});
		// The future is already complete, and the exception is kept in it rather than thrown here.
		assertTrue(failed.isDone());
		assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, failed::get).getCause());
	}

	/** Queued work runs in order past a failing one, and work dispatched while the queue drains runs in the same drain. */
	@Test
	void queueDrainsPastFailuresAndWorkAddedMeanwhile() throws Exception {
		MDFRepository repository = openRepository();
		List<String> ran = new ArrayList<>();
		List<Future<?>> futures = new ArrayList<>();
		history.execute(operation(repository, "busy", () -> {
			// This work fails, yet the work queued after it still runs.
			futures.add(history.dispatch(() -> {
				throw new IllegalStateException("broken");
			}));
			futures.add(history.dispatch(() -> {
				ran.add("second");
				// Dispatched during the drain, this work is queued rather than run inline. "queued
				// meanwhile: true" shows it was not done when the second work returned.
				futures.add(history.dispatch(() -> ran.add("third")));
				return ran.add("queued meanwhile: " + !futures.get(2).isDone());
			}));
		}), null, null);
		assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, () -> futures.get(0).get(5, SECONDS)).getCause());
		futures.get(2).get(5, SECONDS);
		assertEquals(List.of("second", "queued meanwhile: true", "third"), ran);
	}

	/** Work that queued work dispatches after executing an operation still waits for the queued work to end. */
	@Test
	void workDispatchedAfterAnOperationInQueuedWorkWaits() throws Exception {
		MDFRepository repository = openRepository();
		List<String> ran = new ArrayList<>();
		// The queued work executes an operation of its own. Ending that operation must not run
		// work dispatched after it, because the queued work is still running.
		history.execute(operation(repository, "busy", () -> history.dispatch(() -> {
			history.execute(operation(repository, "queued", () -> {}), null, null);
			history.dispatch(() -> ran.add("dispatched"));
			return ran.add("queued work ends");
		})), null, null);
		assertEquals(List.of("queued work ends", "dispatched"), ran);
	}

	/** Work waits for an open composite and runs when it is closed. */
	@Test
	void closingTheOpenCompositeRunsQueuedWork() throws Exception {
		MDFRepository repository = openRepository();
		CompositeOperation composite = new CompositeOperation("open");
		composite.addContext(repository.getUndoManager());
		// The open composite keeps the context busy until it is closed.
		history.openOperation(composite, IOperationHistory.EXECUTE);
		Future<String> future;
		try {
			future = history.dispatch(() -> "ran");
			assertFalse(future.isDone());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the history open for later
			// tests; the close also runs the queued work.
			history.closeOperation(false, false, IOperationHistory.UNDO);
		}
		assertEquals("ran", future.get(5, SECONDS));
	}

	/** A dispatched operation executes once its contexts are free, and is cancelled if they are busy when its turn comes. */
	@Test
	void dispatchedOperationExecutesOrIsCancelled() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		IUndoableOperation rename = rename(repository, block, "Gearbox");
		List<Future<IStatus>> futures = new ArrayList<>();
		history.execute(operation(repository, "busy", () -> futures.add(history.dispatch(rename, null, null))), null, null);
		assertTrue(futures.get(0).get(5, SECONDS).isOK());
		assertEquals("Gearbox", block.refGetValue(NAME));
		assertSame(rename, history.getUndoOperation(repository.getUndoManager()));

		CompositeOperation composite = new CompositeOperation("open");
		composite.addContext(repository.getUndoManager());
		IUndoableOperation cancelled = operation(repository, "cancelled", () -> block.refSetValue(NAME, "Clutch"));
		try {
			history.execute(operation(repository, "busy", () -> {
				// Runs first in the drain and opens the composite, so the context is busy when the
				// operation below gets its turn.
				history.dispatch(() -> {
					history.openOperation(composite, IOperationHistory.EXECUTE);
					return null;
				});
				// Found busy at its turn, this operation is cancelled rather than run or kept
				// waiting.
				futures.add(history.dispatch(cancelled, null, null));
			}), null, null);
			assertSame(Status.CANCEL_STATUS, futures.get(1).get(5, SECONDS));
			assertEquals("Gearbox", block.refGetValue(NAME));
		} finally {
			// Closes the composite that the queued work opened.
			history.closeOperation(false, false, IOperationHistory.UNDO);
		}
	}

	/**
	 * The bodies passed to operation(...) cannot throw the checked ExecutionException, so it is
	 * rethrown unchecked.
	 */
	private static void run(IUndoableOperation operation) {
		try {
			history.execute(operation, null, null);
		} catch (org.eclipse.core.commands.ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}
}
