/*
 * Each test builds a CompositeOperation over renames or inline operations on a fresh repository
 * and runs it through the shared history. The tests check the undo-history length and the names of
 * the model objects, and also the operation state and the collected child results. Failing cases
 * cover rollback of the children already run, a child that cannot be undone, an empty composite
 * and an add after execution. The last test uses deferred model events to show that a flush child
 * delivers events in the middle of the run.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage.EVENT_POLICY;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.FlushUpdateEventsOperation;
import vellavex.operationsframework.operations.OperationState;
import vellavex.operationsframework.operations.OperationsResult;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.event.AbstractHookingMDFReadOnlySummarizableFeatureListener;

/**
 * A composite executes, undoes and redoes its children as one step (J18); a {@link FlushUpdateEventsOperation} child
 * publishes the pending model events in its middle (J37).
 */
class CompositeOperationTest extends FrameworkTestBase {

	@Test
	void childrenRunAndUndoAsOneStep() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		MDFObject b = createObject(repository, "B");
		CompositeOperation composite = composite(repository, rename(repository, a, "A2"), rename(repository, b, "B2"));
		// Collects the children's results; after a successful run it holds one per child, so two
		// here.
		OperationsResult result = new OperationsResult(null);

		assertTrue(history.execute(composite, null, result).isOK());
		assertEquals("A2 B2", names(a, b));
		assertEquals(OperationState.EXECUTED, composite.getOperationState().getOperationState());
		assertEquals(2, result.getOperationsResult().size());
		IUndoableOperation[] undoHistory = history.getUndoHistory(repository.getUndoManager());
		// Three entries: the creations of A and B and then the composite.
		assertEquals(3, undoHistory.length);
		assertSame(composite, undoHistory[2]);
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		assertEquals("A B", names(a, b));
		// The state follows the last action: EXECUTED, then UNDO, then REDO.
		assertEquals(OperationState.UNDO, composite.getOperationState().getOperationState());
		assertTrue(history.redo(repository.getUndoManager(), null, null).isOK());
		assertEquals("A2 B2", names(a, b));
		assertEquals(OperationState.REDO, composite.getOperationState().getOperationState());
	}

	@Test
	void failingChildRollsBackTheOnesBefore() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		MDFObject b = createObject(repository, "B");
		CompositeOperation composite = composite(repository, rename(repository, a, "A2"), new AbstractModelOperation("b") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				// Changes B before failing, so the rollback must also undo the failing child's own
				// change for the names to read A B.
				b.refSetValue(NAME, "B2");
				return Status.error("b fails");
			}
		});
		OperationsResult result = new OperationsResult(null);
		// The composite's status carries the failing child's message.
		assertEquals("b fails", history.execute(composite, null, result).getMessage());
		assertEquals("A B", names(a, b));
		assertEquals(OperationState.ERROR, composite.getOperationState().getOperationState());
		// Only the first, successful child left a result.
		assertEquals(1, result.getOperationsResult().size());
		// Still two entries: the failed composite is not added to the history.
		assertEquals(2, history.getUndoHistory(repository.getUndoManager()).length);
	}

	@Test
	void childThatCannotBeRolledBackReloadsTheModel() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		AbstractModelOperation notUndoable = new AbstractModelOperation("a") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				a.refSetValue(NAME, "A2");
				return Status.OK_STATUS;
			}

			@Override
			public boolean canUndo() {
				return false;
			}
		};
		IStatus status = history.execute(composite(repository, notUndoable, operation(repository, "b", () -> {
			throw new IllegalStateException("b fails");
		})), null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The error reports that the rollback failed, not the child's own exception.
		assertTrue(status.getException().getMessage().startsWith("Rolling back the executed operations failed."));
		// Zero entries: the reloaded model starts with an empty history.
		assertEquals(0, history.getUndoHistory(repository.getUndoManager()).length, "the restarter drops the reloaded model's history");
	}

	@Test
	void emptyCompositeAndLateAddAreRefused() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		// A composite without children is refused with an ERROR of code 3 and leaves the history
		// at the single creation entry.
		IStatus status = history.execute(composite(repository), null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(3, status.getCode());
		assertEquals(1, history.getUndoHistory(repository.getUndoManager()).length);

		CompositeOperation composite = composite(repository, rename(repository, a, "A2"));
		history.execute(composite, null, null);
		// After execution no child can be added, and the list keeps its one child.
		assertThrows(RuntimeException.class, () -> composite.add(rename(repository, a, "A3")));
		assertEquals(1, composite.getOperations().size());
	}

	@Test
	void tryAddInsertsAtTheIndexWithTheCompositesContexts() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		CompositeOperation composite = composite(repository, rename(repository, a, "A2"));
		AbstractModelOperation first = new AbstractModelOperation("first") {
			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				a.refSetValue(NAME, "A1");
				return Status.OK_STATUS;
			}
		};
		// tryAdd reports success, puts the operation at index 0 and gives it the repository's undo
		// context.
		assertTrue(composite.tryAdd(0, first));
		assertSame(first, composite.getOperations().get(0));
		assertTrue(first.hasContext(repository.getUndoManager()));
		assertTrue(history.execute(composite, null, null).isOK());
		// A2 means first set A1 and the rename ran after it, so index 0 ran first.
		assertEquals("A2", names(a));
		assertTrue(history.undo(repository.getUndoManager(), null, null).isOK());
		// One undo reverts both children back to A.
		assertEquals("A", names(a));
	}

	@Test
	void flushChildPublishesPendingEventsInTheMiddle() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject a = createObject(repository, "A");
		List<Object> delivered = new ArrayList<>();
		AbstractHookingMDFReadOnlySummarizableFeatureListener listener = new AbstractHookingMDFReadOnlySummarizableFeatureListener() {
			@Override
			public void eventsOccured(List<MDFFeatureEvent> events) {
				// Records the new value of each delivered event.
				events.forEach(event -> delivered.add(event.getNewValue()));
			}
		};
		listener.registerOn(repository);
		// DEFERRED holds model events back instead of delivering them at once.
		repository.setEventPolicy(EVENT_POLICY.DEFERRED);
		List<Object> deliveredBeforeLast = new ArrayList<>();
		try {
			// Children in order: rename to A2, flush, copy of what has been delivered so far,
			// rename to A3.
			assertTrue(history.execute(composite(repository, rename(repository, a, "A2"), new FlushUpdateEventsOperation(),
					operation(repository, "last", () -> deliveredBeforeLast.addAll(delivered)), rename(repository, a, "A3")), null, null).isOK());
		} finally {
			// Unregistered in finally so the listener does not outlive the test.
			listener.unregister();
		}
		// Only A2 had been delivered when the copy ran: the flush published it, and A3 did not yet
		// exist.
		assertEquals(List.of("A2"), deliveredBeforeLast);
		// A3 is delivered once the composite has finished.
		assertEquals(List.of("A2", "A3"), delivered);
	}

	private static CompositeOperation composite(MDFRepository repository, IUndoableOperation... children) {
		CompositeOperation composite = new CompositeOperation("composite");
		// Children are added in the given order; with none given the composite stays empty.
		List.of(children).forEach(composite::add);
		composite.addContext(repository);
		return composite;
	}

	/**
	 * Joins the objects' NAME values with single spaces, e.g. "A2 B2"; package-visible and static
	 * so CollectingCompositeTest can import it.
	 */
	static String names(MDFObject... objects) {
		return String.join(" ", List.of(objects).stream().map(object -> (String)object.refGetValue(NAME)).toList());
	}
}
