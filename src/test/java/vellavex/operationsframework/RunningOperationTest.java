/*
 * Checks from several sides whether an operation is running: IOperationService.isOperationRunning,
 * the per-thread operation map and inner-operation and lock queries of ExtendableOperationHistory,
 * the history's own running queries, and OperationUtil. A second thread keeps an operation open
 * between two latches so the main thread can query it mid-run. Nesting on one thread, undo and
 * redo seen through an IOperationExecutionNotifier callback, and an open collecting composite
 * cover the remaining cases. The service reference is taken before each test and released after
 * it.
 */
package vellavex.operationsframework;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.IOperationService;
import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import vellavex.operationsframework.operations.CollectingCompositeOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J25: whether an operation is running, asked of the DS service IOperationService, the history and OperationUtil.
 */
class RunningOperationTest extends FrameworkTestBase {

	/**
	 * Set in getService and released in ungetService, so each test gets and returns its own
	 * reference.
	 */
	private ServiceReference<IOperationService> _reference;
	private IOperationService _service;

	@BeforeEach
	void getService() {
		_reference = context().getServiceReference(IOperationService.class);
		_service = context().getService(_reference);
	}

	@AfterEach
	void ungetService() {
		context().ungetService(_reference);
	}

	/** J25: the service reports the repository busy while another thread runs an operation on it, and free before and after. */
	@Test
	void operationRunningOnAnotherThread() throws Exception {
		MDFRepository repository = openRepository();
		MDFRepository other = openRepository();
		// started tells the main thread the body is running; release holds the body open until the
		// queries below have finished.
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		IUndoableOperation operation = operation(repository, "long", () -> {
			started.countDown();
			await(release);
		});
		AtomicReference<IStatus> status = new AtomicReference<>();
		// The runner's result is handed back through an AtomicReference. The thread is a daemon so
		// that a stuck runner cannot keep the JVM alive.
		Thread runner = new Thread(() -> status.set(execute(operation)));
		runner.setDaemon(true);
		assertFalse(_service.isOperationRunning(repository));
		runner.start();
		try {
			// Waits at most 5 seconds, so a body that never starts fails the test instead of
			// hanging it.
			assertTrue(started.await(5, SECONDS));
			assertTrue(_service.isOperationRunning(repository));
			assertFalse(_service.isOperationRunning(other));
			assertSame(operation, extended().getOperationPerThread().get(runner));
			assertTrue(history.hasRunningOperationForContext(repository.getUndoManager()));
			// The main thread runs no operation itself, so the current-thread query is null even
			// while the runner's operation is busy.
			assertNull(history.getOperationForCurrentThread());
		} finally {
			// Counted down in finally, so the runner finishes even when an assertion above fails.
			release.countDown();
			runner.join(5000);
		}
		assertTrue(status.get().isOK());
		assertFalse(_service.isOperationRunning(repository));
		assertFalse(extended().getOperationPerThread().containsKey(runner));
		assertFalse(history.hasRunningOperationForContext(repository.getUndoManager()));
	}

	/** On the running thread the queries follow nesting: the inner operation while it runs, the outer one again after. */
	@Test
	void queriesFollowNestedOperations() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		IUndoContext[] contexts = { context };
		// The repository's undo manager also implements IMDFUndoActionsCollector, which
		// OperationUtil.isRecursiveOperation takes.
		IMDFUndoActionsCollector collector = (IMDFUndoActionsCollector) context;
		List<Object> seen = new ArrayList<>();
		// An array, so the outer operation's lambda can reach the inner operation, which is
		// assigned before the outer one runs.
		IUndoableOperation[] operations = new IUndoableOperation[2];
		operations[1] = operation(repository, "inner", () -> seen.addAll(List.of(history.getOperationForCurrentThread(),
				extended().isInnerOperationRunning(context), OperationUtil.isRecursiveOperation(contexts, collector))));
		operations[0] = operation(repository, "outer", () -> {
			seen.addAll(List.of(history.getOperationForCurrentThread(), extended().isOpenLock(),
					extended().isInnerOperationRunning(context), OperationUtil.hasRecursiveOperation(context)));
			execute(operations[1]);
			seen.addAll(List.of(history.getOperationForCurrentThread(), extended().isInnerOperationRunning(context)));
		});
		assertTrue(history.execute(operations[0], null, null).isOK());
		// Worked trace. Outer sees itself, an open lock, no inner operation and no recursion.
		// Inner sees itself, an inner operation running and recursion. After inner returns, outer
		// is current again and no inner operation runs. That gives 9 values.
		assertEquals(List.of(operations[0], true, false, false, operations[1], true, true, operations[0], false), seen);
		assertNull(history.getOperationForCurrentThread());
		assertFalse(extended().isOpenLock());
	}

	/** Undo, redo and an open collecting composite count as running operations too. */
	@Test
	void undoRedoAndOpenCompositeCountAsRunning() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		List<String> seen = new ArrayList<>();
		// The notifier is called with the mode while the undo or redo is still in progress, so
		// each entry records the service's answer during that step.
		ServiceRegistration<IOperationExecutionNotifier> registration = context().registerService(IOperationExecutionNotifier.class,
				(mode, operation, result) -> seen.add(mode + " " + _service.isOperationRunning(repository)), null);
		try {
			history.undo(repository.getUndoManager(), null, null);
			history.redo(repository.getUndoManager(), null, null);
		} finally {
			registration.unregister();
		}
		assertEquals(List.of("UNDO true", "REDO true"), seen);

		CollectingCompositeOperation composite = new CollectingCompositeOperation("collect", repository);
		composite.addContext(repository);
		// openOperation keeps the composite open until closeOperation, which runs in finally so a
		// failed assertion cannot leave it open.
		history.openOperation(composite, IOperationHistory.EXECUTE);
		try {
			assertTrue(_service.isOperationRunning(repository));
			assertSame(composite, history.getOperationForCurrentThread());
		} finally {
			history.closeOperation(true, true, IOperationHistory.EXECUTE);
		}
		assertFalse(_service.isOperationRunning(repository));
	}

	/**
	 * The registered history must be an ExtendableOperationHistory for the per-thread and lock
	 * queries.
	 */
	private static ExtendableOperationHistory extended() {
		return (ExtendableOperationHistory) history;
	}

	/**
	 * Wraps the checked ExecutionException so the method can be called from a Runnable or lambda.
	 */
	private static IStatus execute(IUndoableOperation operation) {
		try {
			return history.execute(operation, null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The result of await is ignored, so after 5 seconds the operation body goes on even without
	 * release. The interrupt flag is restored.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(5, SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
