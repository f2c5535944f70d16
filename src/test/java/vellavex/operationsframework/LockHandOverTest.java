package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.concurrency.api.runnables.migration.ILock;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J26: a running operation (its lock) is pulled off its thread and pushed onto another thread, which then owns it.
 */
class LockHandOverTest extends FrameworkTestBase {

	/**
	 * J26: the other thread owns the operation and its transaction, and its nested work becomes part of the operation;
	 * the pulling thread has nothing until the lock is pushed back.
	 */
	@Test
	void anotherThreadOwnsThePulledOperation() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		List<Object> seen = new ArrayList<>();
		AbstractModelOperation[] operation = new AbstractModelOperation[1];
		operation[0] = operation(repository, "hand over", () -> {
			// After pulling, this thread has no operation, no open lock and no transaction.
			// String.valueOf turns a null UUID into "null", because List.of rejects null elements.
			ILock lock = extended().pullLock();
			seen.addAll(List.of(history.getOperationForCurrentThread() == null, extended().isOpenLock(), String.valueOf(repository.getThreadLocalTransactionUUID())));
			Thread other = new Thread(() -> {
				extended().pushLock(lock);
				seen.addAll(List.of(history.getOperationForCurrentThread() == operation[0], extended().isOpenLock(), repository.getThreadLocalTransactionUUID()));
				// Work nested in the other thread becomes part of the operation: a single undo
				// below brings back "Engine".
				seen.add(execute(operation(repository, "nested", () -> block.refSetValue(NAME, "Gearbox"))));
				// The lock is released here so that it can be pushed back on the first thread.
				extended().removeLockForCurrentThread();
				seen.add(extended().isOpenLock());
			});
			// Daemon thread with a 5 second join, so a stuck thread cannot hold up the test run.
			other.setDaemon(true);
			other.start();
			join(other);
			// The operation ends on the thread that started it, with its transaction again.
			extended().pushLock(lock);
			seen.addAll(List.of(history.getOperationForCurrentThread() == operation[0], repository.getThreadLocalTransactionUUID()));
		});
		// The transaction is registered before execution and is seen on both threads.
		operation[0].setTransactionUUIDToRegister("transaction");
		assertTrue(history.execute(operation[0], null, null).isOK());
		assertEquals(List.of(true, false, "null", true, true, "transaction", true, false, true, "transaction"), seen);
		assertEquals("Gearbox", block.refGetValue(NAME));
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertEquals("Engine", block.refGetValue(NAME));
	}

	/** Without a running operation there is no lock to pull, and pushing none changes nothing. */
	@Test
	void noLockWithoutRunningOperation() {
		assertNull(extended().pullLock());
		extended().pushLock(null);
		assertFalse(extended().isOpenLock());
	}

	private static ExtendableOperationHistory extended() {
		return (ExtendableOperationHistory) history;
	}

	private static boolean execute(IUndoableOperation operation) {
		try {
			return history.execute(operation, null, null).isOK();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void join(Thread thread) {
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, because catching InterruptedException clears it.
			Thread.currentThread().interrupt();
		}
	}
}
