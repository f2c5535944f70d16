/*
 * Runs operations on the shared history against a fresh repository holding one block named
 * "Engine" and checks what lets a run go ahead or stops it. Approvers deny execute, undo or redo,
 * and a replacement authority provider denies by label while registered loggers record each
 * decision. An interactable operation's answer reaches its exec through the info, and a commit
 * runs before executing. Denials are checked to leave the name unchanged and, where asserted, to
 * fire no history event. Listeners, approvers and services are added through helpers that queue
 * their removal in _cleanups, which runs after each test.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationStatus;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.internal.serviceregistry.ServiceReferenceImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.auth.log.IAuthorityLogger;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.IDNDOperation;
import vellavex.operationsframework.operations.IDisabledActionLoggingOperation;
import vellavex.operationsframework.operations.IInteractable;
import vellavex.operationsframework.operations.IInteractionResult;
import vellavex.utilities.status.ResultStatus;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.status.nodsl.base.IResultStatus;

/**
 * What decides whether an execution runs: approvers (J10), the authority provider and its loggers (J13), the
 * interaction before an operation (J15) and the commit before executing (J17).
 */
class ExecutionDecisionTest extends FrameworkTestBase {

	/**
	 * Package visible so ExecutionExtensionTest can reuse the Approver and compare against this
	 * same instance; its severity is CANCEL, not ERROR.
	 */
	static final IStatus DENIED = new Status(IStatus.CANCEL, "test", "denied");
	private static final IStatus FAILED = new Status(IStatus.ERROR, "test", "failed");

	/**
	 * Removal steps run in list order after each test; provideAuthority puts its step first.
	 */
	private final List<Runnable> _cleanups = new ArrayList<>();
	/**
	 * Event types seen by the history listener; an empty list shows a run was stopped before any
	 * event, even about-to-execute, was fired.
	 */
	private final List<Integer> _events = new ArrayList<>();
	private MDFRepository _repository;
	private MDFObject _block;

	@AfterEach
	void cleanUp() {
		_cleanups.forEach(Runnable::run);
	}

	/**
	 * Must be called first in each test, since the helpers below read _repository and _block.
	 */
	private void open() throws Exception {
		_repository = openRepository();
		_block = createObject(_repository, "Engine");
		IOperationHistoryListener listener = event -> _events.add(event.getEventType());
		history.addOperationHistoryListener(listener);
		_cleanups.add(() -> history.removeOperationHistoryListener(listener));
	}

	private <T> void register(Class<T> type, T service, int ranking) {
		// The ranking goes into the service properties as a Hashtable because registerService
		// takes a Dictionary; a higher ranking is preferred when a single service is looked up.
		_cleanups.add(context().registerService(type, service, new Hashtable<>(Map.of(Constants.SERVICE_RANKING, ranking)))::unregister);
	}

	private AbstractModelOperation rename(String name) {
		// The label carries the new name, which the authority provider and the loggers use to tell
		// runs apart.
		return operation(_repository, "rename " + name, () -> _block.refSetValue(NAME, name));
	}

	/** Denies the one kind of run it is told to ("execute", "undo" or "redo"). */
	static final class Approver implements IOperationApprover2 {
		/**
		 * Null denies nothing; tests change it between runs to move the denial.
		 */
		String _denied;

		@Override
		public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory h, IAdaptable info) {
			return "execute".equals(_denied) ? DENIED : Status.OK_STATUS;
		}

		@Override
		public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory h, IAdaptable info) {
			return "undo".equals(_denied) ? DENIED : Status.OK_STATUS;
		}

		@Override
		public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory h, IAdaptable info) {
			return "redo".equals(_denied) ? DENIED : Status.OK_STATUS;
		}
	}

	private Approver approver(String denied) {
		Approver approver = new Approver();
		approver._denied = denied;
		history.addOperationApprover(approver);
		_cleanups.add(() -> history.removeOperationApprover(approver));
		return approver;
	}

	@Test
	void approverDeniesExecute() throws Exception {
		open();
		approver("execute");
		assertSame(DENIED, history.execute(rename("Gearbox"), null, null));
		assertEquals("Engine", _block.refGetValue(NAME));
		assertTrue(_events.isEmpty());
		assertEquals("create Engine", history.getUndoOperation(_repository.getUndoManager()).getLabel());
	}

	/** undoOperation and redoOperation return a denial, redo(context) throws on it; linear undo is enforced. */
	@Test
	void approversDecideUndoAndRedo() throws Exception {
		open();
		Approver approver = approver("undo");
		AbstractModelOperation gearbox = rename("Gearbox");
		history.execute(gearbox, null, null);
		assertSame(DENIED, history.undoOperation(gearbox, null, null));
		approver._denied = "redo";
		history.execute(rename("Axle"), null, null);
		// Gearbox is no longer the latest operation once Axle runs on top of it, so undoing it
		// gives CANCEL_STATUS and the name stays "Axle".
		assertSame(Status.CANCEL_STATUS, history.undoOperation(gearbox, null, null));
		assertEquals("Axle", _block.refGetValue(NAME));
		// Undo is allowed now that the approver denies only redo; this brings the name back to
		// "Gearbox" and leaves Axle to redo.
		history.undo(_repository.getUndoManager(), null, null);
		assertSame(DENIED, history.redoOperation(history.getRedoOperation(_repository.getUndoManager()), null, null));
		// Cleared so that the first recorded event belongs to the redo below.
		_events.clear();
		assertThrows(ExecutionException.class, () -> history.redo(_repository.getUndoManager(), null, null));
		assertEquals(OperationHistoryEvent.OPERATION_NOT_OK, _events.get(0));
		assertEquals("Gearbox", _block.refGetValue(NAME));
	}

	/**
	 * Replaces the host's rights service by the given one (none if null), registered before the host's leaves,
	 * so that the history rebinds to it; the host's is put back after the test.
	 */
	private void provideAuthority(IOperationAuthorityProvider provider) {
		ServiceReference<IOperationAuthorityProvider> host = context().getServiceReference(IOperationAuthorityProvider.class);
		IOperationAuthorityProvider hostProvider = context().getService(host);
		if (provider != null) {
			register(IOperationAuthorityProvider.class, provider, 0);
		}
		((ServiceReferenceImpl<?>) host).getRegistration().unregister();
		// Added at the front so the host's provider is registered again before the test provider,
		// queued earlier by register, is unregistered.
		_cleanups.add(0, () -> context().registerService(IOperationAuthorityProvider.class, hostProvider, null));
	}

	private List<String> logAuthority() {
		List<String> log = new ArrayList<>();
		// Each logger call adds the operation label and the access value, e.g. "rename Gearbox
		// EXECUTION_DENIED".
		register(IAuthorityLogger.class, (operation, access) -> log.add(operation.getLabel() + " " + access), 0);
		return log;
	}

	@Test
	void authorityProviderDeniesAndLoggersSeeIt() throws Exception {
		open();
		provideAuthority(new IOperationAuthorityProvider() {
			@Override
			public boolean hasAuthentication(IUndoableOperation operation) {
				// Denies only the operation labelled "rename Gearbox"; drag-and-drop operations
				// are always allowed.
				return !operation.getLabel().equals("rename Gearbox");
			}

			@Override
			public boolean hasAuthentication(IDNDOperation operation) {
				return true;
			}
		});
		List<String> log = logAuthority();
		IStatus status = history.execute(rename("Gearbox"), null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// A denial by the authority provider is an ERROR with the OPERATION_INVALID code, unlike
		// an approver's denial, which comes back exactly as the approver returned it.
		assertEquals(OperationStatus.OPERATION_INVALID, status.getCode());
		assertEquals("You have no permission to run this operation.", status.getMessage());
		assertEquals("Engine", _block.refGetValue(NAME));
		assertTrue(_events.isEmpty());
		assertTrue(history.execute(rename("Axle"), null, null).isOK());
		assertEquals("Axle", _block.refGetValue(NAME));
		// The loggers hear of both the denied and the allowed run, in the order they ran.
		assertEquals(List.of("rename Gearbox EXECUTION_DENIED", "rename Axle EXECUTED"), log);
	}

	/** Without a provider every operation is denied, except an IDisabledActionLoggingOperation: neither checked nor logged. */
	@Test
	void missingProviderDeniesAllButUnloggedOperations() throws Exception {
		open();
		provideAuthority(null);
		List<String> log = logAuthority();
		assertEquals(OperationStatus.OPERATION_INVALID, history.execute(rename("Gearbox"), null, null).getCode());
		class Unlogged extends AbstractModelOperation implements IDisabledActionLoggingOperation {
			Unlogged() {
				super("unlogged");
				addContext(_repository);
			}

			@Override
			public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
				_block.refSetValue(NAME, "Axle");
				return Status.OK_STATUS;
			}
		}
		assertTrue(history.execute(new Unlogged(), null, null).isOK());
		assertEquals("Axle", _block.refGetValue(NAME));
		assertEquals(List.of("rename Gearbox EXECUTION_DENIED"), log);
	}

	/** An answer of the interaction: the name to set. */
	private record Answer(String name) implements IInteractionResult {
	}

	/** Asks before it runs; its exec sets the name it was answered. */
	private class Asking extends AbstractModelOperation implements IInteractable {
		/**
		 * What interact() returns; it decides whether exec runs and which name it sets.
		 */
		private final IResultStatus<IInteractionResult> _answer;

		Asking(IResultStatus<IInteractionResult> answer) {
			super("ask");
			_answer = answer;
			addContext(_repository);
		}

		@Override
		public IResultStatus<IInteractionResult> interact() {
			return _answer;
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			// The answers arrive as a map from each interactable operation to its result; this one
			// picks its own entry and sets that name.
			_block.refSetValue(NAME, ((Answer) ((Map<?, ?>) info.getAdapter(IInteractionResult.class)).get(this)).name());
			return Status.OK_STATUS;
		}
	}

	@Test
	void interactionAnswersReachTheOperation() throws Exception {
		open();
		assertTrue(history.execute(new Asking(ResultStatus.createOK(new Answer("Gearbox"))), null, null).isOK());
		assertEquals("Gearbox", _block.refGetValue(NAME));
	}

	/** A cancel is returned before anything runs; a container's children are asked; no workbench falls back to interact(). */
	@Test
	void interactionRules() throws Exception {
		open();
		IResultStatus<IInteractionResult> cancel = ResultStatus.createCancel(null);
		// The cancel instance itself comes back, exec never runs and no event is fired.
		assertSame(cancel, history.execute(new Asking(cancel), null, null));
		assertEquals("Engine", _block.refGetValue(NAME));
		assertTrue(_events.isEmpty());

		// An error whose code is NO_WORKBENCH_ERROR, set in an instance initializer; this code is
		// what makes the history fall back to the operation's own interact().
		ResultStatus<IInteractionResult> noWorkbench = new ResultStatus<>(IStatus.ERROR, "test", "no workbench") {
			{
				setCode(IInteractableOperationExecutor.NO_WORKBENCH_ERROR);
			}
		};
		List<IInteractable> asked = new ArrayList<>();
		// Ranking 100 puts this executor ahead of one registered with a lower ranking; it records
		// each operation it is given and answers with the no-workbench error.
		register(IInteractableOperationExecutor.class, operation -> {
			asked.add(operation);
			return noWorkbench;
		}, 100);
		CompositeOperation composite = new CompositeOperation("composite");
		Asking child = new Asking(ResultStatus.createOK(new Answer("Gearbox")));
		composite.add(child);
		composite.addContext(_repository);
		assertTrue(history.execute(composite, null, null).isOK());
		// The executor is given the child, not the composite, and the child's own answer "Gearbox"
		// is then used.
		assertEquals(List.of(child), asked);
		assertEquals("Gearbox", _block.refGetValue(NAME));
	}

	/** Commits (if it needs to) before it renames the block. */
	private class Committing extends AbstractModelOperation implements ICommitPreExecutingOperation {
		private final IStatus _commit;
		private final boolean _need;
		/**
		 * Counts calls to commit(), so tests can tell a skipped commit from a made one.
		 */
		int _commits;

		Committing(IStatus commit, boolean need) {
			super("commit");
			_commit = commit;
			_need = need;
			addContext(_repository);
		}

		@Override
		public boolean needCommitBeforeExecutingOperation() {
			return _need;
		}

		@Override
		public IStatus commit() {
			_commits++;
			return _commit;
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			_block.refSetValue(NAME, "Gearbox");
			return Status.OK_STATUS;
		}
	}

	@Test
	void commitRunsBeforeExecuting() throws Exception {
		open();
		Committing committing = new Committing(Status.OK_STATUS, true);
		assertTrue(history.execute(committing, null, null).isOK());
		assertEquals(1, committing._commits);
		assertEquals("Gearbox", _block.refGetValue(NAME));
	}

	/** A failed commit is returned with nothing else done; one not needed is not made; one in a container is. */
	@Test
	void commitDecidesTheExecution() throws Exception {
		open();
		// The failed commit's status instance is returned, the rename never runs and no event is
		// fired.
		assertSame(FAILED, history.execute(new Committing(FAILED, true), null, null));
		assertEquals("Engine", _block.refGetValue(NAME));
		assertTrue(_events.isEmpty());

		// Its commit would fail, so the successful run shows commit() was never called.
		Committing notNeeded = new Committing(FAILED, false);
		assertTrue(history.execute(notNeeded, null, null).isOK());
		assertEquals(0, notNeeded._commits);

		CompositeOperation composite = new CompositeOperation("composite");
		Committing child = new Committing(FAILED, true);
		composite.add(child);
		composite.addContext(_repository);
		// The child inside the composite is committed once, and its failure is what the
		// composite's execution returns.
		assertSame(FAILED, history.execute(composite, null, null));
		assertEquals(1, child._commits);
	}

	/** A commit is refused while an operation runs in the same context. */
	@Test
	void commitInsideARunningOperationThrows() throws Exception {
		open();
		Committing nested = new Committing(Status.OK_STATUS, true);
		List<Exception> thrown = new ArrayList<>();
		history.execute(operation(_repository, "outer", () -> {
			try {
				history.execute(nested, null, null);
			} catch (ExecutionException e) {
				thrown.add(e);
			}
		}), null, null);
		// The nested execution is refused with this message before any commit is made.
		assertEquals("tried to execute invalid nested operation.", thrown.get(0).getMessage());
		assertEquals(0, nested._commits);
	}
}
