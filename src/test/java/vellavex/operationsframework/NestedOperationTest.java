/*
 * Checks how operations executed on the shared history while another operation runs are handled.
 * outer builds an operation with the base class's operation(...) and runs a Step inside it, so a
 * test can execute inner operations and assert from within the outer's execution. The tests cover
 * an inner change joining the outer undo step and a failing inner operation being rolled back
 * alone. They also cover undoing the last inner operation while the outer still runs, and sharing
 * a transaction UUID with an inner operation or a composite's children.
 */
package vellavex.operationsframework;

import static org.eclipse.core.commands.operations.OperationHistoryEvent.UNDONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vellavex.operationsframework.CompositeOperationTest.names;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * Operations executed from inside a running one join its undo step (J20) and, given its transaction UUID, its
 * transaction (J44).
 */
class NestedOperationTest extends FrameworkTestBase {

	/** What the outer operation does while it runs. */
	private interface Step {
		/**
		 * May throw checked exceptions so a step can call history.execute and the assertions
		 * directly.
		 */
		void run() throws Exception;
	}

	@Test
	void innerOperationJoinsTheOuterUndoStep() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		MDFObject b = createObject(repository, "B");
		assertTrue(history.execute(outer(repository, () -> {
			a.refSetValue(NAME, "A2");
			assertTrue(history.execute(rename(repository, b, "B2"), null, null).isOK());
		}), null, null).isOK());
		assertEquals("A2 B2", names(a, b));
		assertEquals(3, history.getUndoHistory(repository.getUndoManager()).length);
		// A single undo reverts both names, so the inner rename's change is part of the outer's
		// step.
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertEquals("A B", names(a, b));
	}

	@Test
	void failingInnerOperationIsRolledBackAlone() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		MDFObject b = createObject(repository, "B");
		// A plain Eclipse operation whose undo does nothing, so reverting its change is left to
		// the framework.
		AbstractOperation failing = new AbstractOperation("failing") {
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
				b.refSetValue(NAME, "B2");
				// The test expects the outer to stay OK, with only this change reverted: B returns
				// to "B" while A keeps "A2".
				return Status.error("inner fails");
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
		failing.addContext(repository.getUndoManager());
		assertTrue(history.execute(outer(repository, () -> {
			a.refSetValue(NAME, "A2");
			assertEquals(IStatus.ERROR, history.execute(failing, null, null).getSeverity());
		}), null, null).isOK());
		assertEquals("A2 B", names(a, b));
	}

	@Test
	void lastInnerOperationIsUndoneWhileTheOuterRuns() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		MDFObject b = createObject(repository, "B");
		AbstractModelOperation inner = rename(repository, b, "B2");
		List<Integer> innerEvents = new ArrayList<>();
		// Events of other operations are recorded as 0, so the later contains(UNDONE) only matches
		// the inner operation.
		IOperationHistoryListener listener = event -> innerEvents.add(event.getOperation() == inner ? event.getEventType() : 0);
		history.addOperationHistoryListener(listener);
		try {
			assertTrue(history.execute(outer(repository, () -> {
				a.refSetValue(NAME, "A2");
				history.execute(inner, null, null);
				// While the outer runs, the inner operation is the top of the context's undo
				// stack.
				assertSame(inner, history.getUndoOperation(repository.getUndoManager()));
				// Undoing an operation that was never executed is expected to throw
				// ExecutionException.
				assertThrows(ExecutionException.class, () -> history.undoOperation(rename(repository, a, "X"), null, null));
				// Only the inner rename is undone; the outer's own change to A stays.
				assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
				assertEquals("A2 B", names(a, b));
				// With the inner undone, a further undo from inside the running outer is expected
				// to throw.
				assertThrows(ExecutionException.class, () -> history.undo(repository.getUndoManager(), null, null));
			}), null, null).isOK());
		} finally {
			// Removed in finally so the listener does not record events in later tests.
			history.removeOperationHistoryListener(listener);
		}
		assertTrue(innerEvents.contains(UNDONE));
		assertEquals("A2 B", names(a, b));
	}

	@Test
	void innerOperationWithAFurtherContextIsUndoneWhileTheOuterRuns() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject b = createObject(repository, "B");
		AbstractModelOperation inner = rename(repository, b, "B2");
		// A second context besides the repository, which the inner rename's undo is still expected
		// to survive.
		inner.addContext(new ObjectUndoContext("further"));
		assertTrue(history.execute(outer(repository, () -> {
			history.execute(inner, null, null);
			assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		}), null, null).isOK());
		// The inner rename stays undone after the outer completes.
		assertEquals("B", b.refGetValue(NAME));
	}

	@Test
	void innerOperationJoinsTheOuterTransaction() throws Exception {
		MDFRepository repository = openRepository();
		List<String> seen = new ArrayList<>();
		AbstractModelOperation inner = operation(repository, "inner", () -> seen.add(repository.getThreadLocalTransactionUUID()));
		AbstractModelOperation outer = outer(repository, () -> {
			history.execute(inner, null, null);
			seen.add(repository.getThreadLocalTransactionUUID());
		});
		// Both register the same UUID, so the inner is expected to join the outer's transaction
		// rather than end it when it returns.
		outer.setTransactionUUIDToRegister("outer");
		inner.setTransactionUUIDToRegister("outer");
		assertTrue(history.execute(outer, null, null).isOK());
		assertEquals(List.of("outer", "outer"), seen, "the inner operation leaves the outer transaction running");
		// The transaction UUID is cleared once the outer operation ends.
		assertNull(repository.getThreadLocalTransactionUUID());
	}

	@Test
	void compositeRunsItsChildrenInItsTransaction() throws Exception {
		MDFRepository repository = openRepository();
		List<String> seen = new ArrayList<>();
		CompositeOperation composite = new CompositeOperation("composite");
		composite.add(operation(repository, "a", () -> seen.add(repository.getThreadLocalTransactionUUID())));
		composite.add(operation(repository, "b", () -> seen.add(repository.getThreadLocalTransactionUUID())));
		composite.addContext(repository);
		// Only the composite registers a UUID; its children are expected to see it while they run.
		composite.setTransactionUUIDToRegister("composite");
		assertTrue(history.execute(composite, null, null).isOK());
		assertEquals(List.of("composite", "composite"), seen);
		assertNull(repository.getThreadLocalTransactionUUID(), "the transaction ends with the composite");
	}

	private static AbstractModelOperation outer(MDFRepository repository, Step step) {
		return operation(repository, "outer", () -> {
			try {
				step.run();
			} catch (Exception e) {
				// Rethrown unchecked so a failing step still ends the outer operation's execution
				// with the original cause.
				throw new IllegalStateException(e);
			}
		});
	}
}
