/*
 * Checks what runs around an operation on the shared history. Notifier services are told of each
 * execute, undo and redo outcome, providers wrap an operation between pre- and post-operations,
 * and some operations run their own pre-operation. Each test opens a repository with a block
 * "Engine". Change operations log their label in _log when they run, and notifiers log one line
 * per outcome, so the list shows the order of everything that ran. Services and listeners are
 * removed after each test through _cleanups.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.IAutoExtendedCompositeOperation;
import vellavex.operationsframework.operations.IPreOperationDefiningOperation;
import vellavex.operationsframework.operations.NotExtendableCompositeOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * What accompanies an execution: execution notifiers (J12), provider pre- and post-operations (J14) and the
 * pre-operation an operation defines (J16).
 */
class ExecutionExtensionTest extends FrameworkTestBase {

	/**
	 * A second feature of the block, so pre- and post-operation writes can be told apart from the
	 * rename of NAME.
	 */
	private static final String NOTE = "note";

	private final List<Runnable> _cleanups = new ArrayList<>();
	private final List<String> _log = new ArrayList<>();
	private MDFRepository _repository;
	private MDFObject _block;

	@AfterEach
	void cleanUp() {
		_cleanups.forEach(Runnable::run);
	}

	/**
	 * Each test calls this first to get a fresh repository and block.
	 */
	private void open() throws Exception {
		_repository = openRepository();
		_block = createObject(_repository, "Engine");
	}

	private IUndoContext undoContext() {
		return _repository.getUndoManager();
	}

	/**
	 * Null properties register the service with the default ranking.
	 */
	private <T> void register(Class<T> type, T service) {
		_cleanups.add(context().registerService(type, service, null)::unregister);
	}

	/**
	 * The label is logged only when exec runs, which is how tests see what ran and in what order.
	 */
	private AbstractModelOperation change(String label, String feature, String value) {
		return operation(_repository, label, () -> {
			_log.add(label);
			_block.refSetValue(feature, value);
		});
	}

	private void logOutcomes() {
		// Each line is mode, label and status severity, where 0 is OK and 4 is ERROR as IStatus
		// defines them.
		register(IOperationExecutionNotifier.class, (mode, operation, status) -> _log.add(mode + " " + operation.getLabel() + " " + status.getSeverity()));
	}

	@Test
	void notifierIsToldEachOutcome() throws Exception {
		open();
		logOutcomes();
		IOperationHistoryListener listener = event -> _log.add("event " + event.getEventType());
		history.addOperationHistoryListener(listener);
		_cleanups.add(() -> history.removeOperationHistoryListener(listener));
		AbstractModelOperation rename = change("rename", NAME, "Gearbox");
		history.execute(rename, null, null);
		history.undo(undoContext(), null, null);
		history.redo(undoContext(), null, null);
		// The numbers are history event types: 1 about to execute, 4 done, 5 operation added, 3
		// about to undo, 10 undone, 2 about to redo, 9 redone. The notifier line falls between the
		// run and its done, undone or redone event.
		assertEquals(List.of("event 1", "rename", "NORMAL rename 0", "event 4", "event 5",
				"event 3", "UNDO rename 0", "event 10", "event 2", "REDO rename 0", "event 9"), _log);
	}

	/** Nested and failed runs are told too. */
	@Test
	void notifierSeesNestedAndFailedRuns() throws Exception {
		open();
		logOutcomes();
		history.execute(operation(_repository, "outer", () -> {
			try {
				history.execute(change("inner", NAME, "Gearbox"), null, null);
			} catch (ExecutionException e) {
				throw new IllegalStateException(e);
			}
		}), null, null);
		history.execute(operation(_repository, "failing", () -> {
			throw new IllegalStateException("fails");
		}), null, null);
		// Inner is told before outer because it ends first; the failing exec's exception reaches
		// the notifier as an ERROR.
		assertEquals(List.of("inner", "NORMAL inner 0", "NORMAL outer 0", "NORMAL failing 4"), _log);
	}

	/** Extends operations labelled "rename" with a pre- and a post-operation. */
	private class Extending extends AbstractCustomizableOperationsProvider {
		@Override
		public List<IUndoableOperation> getPreOperations(IOperationHistory h, IUndoableOperation operation, IUndoContext[] contexts) {
			// Null here and the empty list returned below both leave other operations unextended.
			return operation.getLabel().equals("rename") ? List.of(change("pre", NOTE, "pre")) : null;
		}

		@Override
		public List<IUndoableOperation> getPostOperations(IOperationHistory h, IUndoableOperation operation, IUndoContext[] contexts) {
			// The post-operation overwrites the note to "pre+post", showing it ran after the
			// pre-operation.
			return operation.getLabel().equals("rename") ? List.of(change("post", NOTE, "pre+post")) : List.of();
		}
	}

	@Test
	void providerExtendsTheOperation() throws Exception {
		open();
		register(ICustomizableOperationsProvider.class, new Extending());
		AbstractModelOperation rename = change("rename", NAME, "Gearbox");
		assertTrue(history.execute(rename, null, null).isOK());
		assertEquals(List.of("pre", "rename", "post"), _log);
		assertEquals("pre+post", _block.refGetValue(NOTE));
		// The undo stack holds a composite with the original's label and the original at index 1,
		// between pre and post.
		IAutoExtendedCompositeOperation extended = (IAutoExtendedCompositeOperation) history.getUndoOperation(undoContext());
		assertEquals("rename", extended.getLabel());
		assertSame(rename, extended.getOperations().get(1));
		// One undo takes back all three changes, both the name and the note.
		assertTrue(history.undo(undoContext(), null, null).isOK());
		assertEquals("Engine", _block.refGetValue(NAME));
		assertNull(_block.refGetValue(NOTE));
	}

	/** A not extendable operation, and one whose providers throw or give nothing, stays as it is. */
	@Test
	void operationStaysAsItIs() throws Exception {
		open();
		register(ICustomizableOperationsProvider.class, new Extending());
		// Labelled "rename", so Extending would extend it if it were extendable.
		NotExtendableCompositeOperation composite = new NotExtendableCompositeOperation("rename");
		composite.add(change("rename", NAME, "Gearbox"));
		composite.addContext(_repository);
		assertTrue(history.execute(composite, null, null).isOK());
		assertSame(composite, history.getUndoOperation(undoContext()));

		// This provider overrides only getPreOperations and always throws, with Extending still
		// registered; the execution still goes ahead with axle alone on the undo stack.
		register(ICustomizableOperationsProvider.class, new ICustomizableOperationsProvider() {
			@Override
			public List<IUndoableOperation> getPreOperations(IOperationHistory h, IUndoableOperation operation, IUndoContext[] contexts) {
				throw new IllegalStateException("faulty provider");
			}
		});
		AbstractModelOperation axle = change("axle", NAME, "Axle");
		assertTrue(history.execute(axle, null, null).isOK());
		assertSame(axle, history.getUndoOperation(undoContext()));
		assertEquals("Axle", _block.refGetValue(NAME));
	}

	/** Notes "pre" in its pre-operation, then renames the block, or fails where told to. */
	private class WithPreOperation extends AbstractModelOperation implements IPreOperationDefiningOperation {
		/**
		 * The statuses the pre-operation and exec return.
		 */
		private final IStatus _pre;
		private final IStatus _main;

		WithPreOperation(IStatus pre, IStatus main) {
			super("main");
			_pre = pre;
			_main = main;
			addContext(_repository);
		}

		@Override
		public IStatus executeInPreOperation(IProgressMonitor monitor, IAdaptable info) {
			_log.add("pre");
			_block.refSetValue(NOTE, "pre");
			return _pre;
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			_log.add("main");
			_block.refSetValue(NAME, "Gearbox");
			return _main;
		}
	}

	@Test
	void preOperationRunsFirst() throws Exception {
		open();
		WithPreOperation main = new WithPreOperation(Status.OK_STATUS, Status.OK_STATUS);
		assertTrue(history.execute(main, null, null).isOK());
		assertEquals(List.of("pre", "main"), _log);
		assertEquals("pre", _block.refGetValue(NOTE));
		assertEquals("Gearbox", _block.refGetValue(NAME));
		IUndoableOperation[] undoHistory = history.getUndoHistory(undoContext());
		// The pre-operation gets no undo entry of its own: the main operation sits directly above
		// the creation of the block.
		assertSame(main, undoHistory[undoHistory.length - 1]);
		assertEquals("create Engine", undoHistory[undoHistory.length - 2].getLabel());
	}

	/** A failing main operation has the pre-operation undone; a failing pre-operation keeps the main one from running. */
	@Test
	void failuresAroundThePreOperation() throws Exception {
		open();
		IStatus failed = new Status(IStatus.ERROR, "test", "failed");
		WithPreOperation mainFails = new WithPreOperation(Status.OK_STATUS, failed);
		// The main operation's failing status instance is returned; the pre-operation's note is
		// undone and the operation is not kept on the undo stack.
		assertSame(failed, history.execute(mainFails, null, null));
		assertNull(_block.refGetValue(NOTE));
		assertEquals("Engine", _block.refGetValue(NAME));
		assertEquals("create Engine", history.getUndoOperation(undoContext()).getLabel());

		_log.clear();
		// The pre-operation fails, so "main" is never logged and the note it set is reverted.
		IStatus preFailed = history.execute(new WithPreOperation(failed, Status.OK_STATUS), null, null);
		assertEquals(IStatus.ERROR, preFailed.getSeverity());
		assertEquals(List.of("pre"), _log);
		assertNull(_block.refGetValue(NOTE));
	}

	/** A vetoed pre-operation leaves the contexts free. */
	@Test
	void vetoedPreOperationLeavesTheContextsFree() throws Exception {
		open();
		// Reuses the approver from ExecutionDecisionTest, denying every execute.
		ExecutionDecisionTest.Approver approver = new ExecutionDecisionTest.Approver();
		approver._denied = "execute";
		history.addOperationApprover(approver);
		_cleanups.add(() -> history.removeOperationApprover(approver));
		assertSame(ExecutionDecisionTest.DENIED, history.execute(new WithPreOperation(Status.OK_STATUS, Status.OK_STATUS), null, null));
		assertFalse(history.hasRunningOperationForContext(undoContext()));
	}
}
