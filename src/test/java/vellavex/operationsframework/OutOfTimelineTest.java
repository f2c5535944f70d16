/*
 * Checks operations marked IInvisibleUndoOperation or IOutOfTimelineOperation, whose changes are
 * expected to join an existing step rather than add their own. Invisible sets the object's note,
 * and OutOfTimeline only adds the out-of-timeline marker to it. Each test builds up undo and redo
 * stacks with renames, executes a marked operation, then undoes or redoes to see where its note
 * change went. The last test clears the undo stack first, so the change has no previous step to
 * join.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.IInvisibleUndoOperation;
import vellavex.operationsframework.operations.IOutOfTimelineOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J21: invisible and out-of-timeline operations add no undo step; their changes join the previous operation of
 * the context, and an out-of-timeline operation keeps the redo stack.
 */
class OutOfTimelineTest extends FrameworkTestBase {

	/** An invisible model operation that sets the object's note. */
	private static class Invisible extends AbstractModelOperation implements IInvisibleUndoOperation {
		/**
		 * The object whose note is set; its name is left for the renames.
		 */
		private final MDFObject _object;

		Invisible(MDFRepository repository, MDFObject object) {
			super("note");
			_object = object;
			addContext(repository);
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			_object.refSetValue("note", "set");
			return Status.OK_STATUS;
		}
	}

	private static class OutOfTimeline extends Invisible implements IOutOfTimelineOperation {
		OutOfTimeline(MDFRepository repository, MDFObject object) {
			super(repository, object);
		}
	}

	@Test
	void invisibleOperationJoinsThePreviousStep() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		// Snapshot of the undo stack before the invisible operation, compared element by element
		// afterwards.
		IUndoableOperation[] before = history.getUndoHistory(context);
		Invisible invisible = new Invisible(repository, block);
		List<Integer> events = new ArrayList<>();
		// Only events of the invisible operation are kept, so the renames' events cannot mix in.
		IOperationHistoryListener listener = event -> {
			if (event.getOperation() == invisible) {
				events.add(event.getEventType());
			}
		};
		history.addOperationHistoryListener(listener);
		try {
			assertTrue(history.execute(invisible, null, null).isOK());
		} finally {
			history.removeOperationHistoryListener(listener);
		}

		assertEquals("set", block.refGetValue("note"));
		assertArrayEquals(before, history.getUndoHistory(context));
		// Only ABOUT_TO_EXECUTE and DONE are expected for it, as no step of its own is added.
		assertEquals(List.of(OperationHistoryEvent.ABOUT_TO_EXECUTE, OperationHistoryEvent.DONE), events);
		// One undo reverts both the note and the rename, since the note joined the rename's step.
		assertTrue(history.undo(context, null, null).isOK());
		assertNull(block.refGetValue("note"));
		assertEquals("Engine", block.refGetValue(NAME));
		// Redoing that step restores the note along with it.
		assertTrue(history.redo(context, null, null).isOK());
		assertEquals("set", block.refGetValue("note"));
	}

	@Test
	void outOfTimelineOperationKeepsTheRedoStack() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		history.execute(rename(repository, block, "Gearbox"), null, null);
		history.execute(rename(repository, block, "Axle"), null, null);
		// Undoing the "Axle" rename leaves it on the redo stack.
		history.undo(context, null, null);
		IUndoableOperation redo = history.getRedoOperation(context);

		assertTrue(history.execute(new OutOfTimeline(repository, block), null, null).isOK());

		// The redo stack keeps the same operation after the out-of-timeline change.
		assertSame(redo, history.getRedoOperation(context));
		assertEquals(2, history.getUndoHistory(context).length);
		// Undoing the top step reverts the note together with the "Gearbox" rename, giving
		// "Engine".
		history.undo(context, null, null);
		assertNull(block.refGetValue("note"));
		assertEquals("Engine", block.refGetValue(NAME));
	}

	/** Without a previous step the history's substitute holds the changes; redoing the context undoes them first. */
	@Test
	void outOfTimelineChangeWithoutPreviousStepIsUndoneBeforeTheRedo() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		CompositeOperation rename = new CompositeOperation("rename");
		rename.add(rename(repository, block, "Gearbox"));
		rename.addContext(repository);
		history.execute(rename, null, null);
		history.undo(context, null, null);
		// In IOperationHistory.dispose the flags are flushUndo, flushRedo and flushContext, so
		// only the undo stack is emptied and the composite stays redoable.
		history.dispose(context, true, false, false);

		// Nothing is left to undo, so the note change has no previous step to join.
		history.execute(new OutOfTimeline(repository, block), null, null);
		assertEquals("set", block.refGetValue("note"));

		// Redo is expected to remove the note first, then reapply the rename to "Gearbox".
		assertTrue(history.redo(context, null, null).isOK());
		assertNull(block.refGetValue("note"));
		assertEquals("Gearbox", block.refGetValue(NAME));
	}
}
