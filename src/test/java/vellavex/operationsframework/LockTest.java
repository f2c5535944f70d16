/*
 * Tests the history's lock handling on server repositories. Each test instance gets a data store
 * of its own and reads its LockTable, then connects one repository per user with connect, which
 * creates the object BLOCK_ID named Engine in a "create" operation. A rename in a later operation
 * then either leaves the user holding the object's lock, or is undone, with a status whose id
 * names the outcome; assertUndone checks that outcome. One test ranks its own modification state
 * handler first to make the lock step fail. The last test takes locks explicitly through
 * LockDependentOperationUtils instead of through an operation.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.MDFObject;
import vellavex.host.HostServices;
import vellavex.operationsframework.operations.LockDependentOperationUtils;
import vellavex.operationsframework.operations.Messages;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.modification.AdditionalModificationStateHandler;
import vi.mdf.nodsl.modeling.util.modification.AdditionalModificationStateHandler.LockConflictResult;
import vi.mdf.nodsl.modeling.util.modification.IAdditionalModificationStateHandler;
import vi.mdf.nodsl.modeling.util.modification.LockTable;
import vi.status.nodsl.base.IIdentifiableStatus;
import vi.status.nodsl.base.IResultStatus;

/**
 * Locks on server repositories: the history's post-operation lock step, the handling of lock errors
 * ({@code HandleLockErrorCallable}) and explicit lock requests through {@code LockDependentOperationUtils}.
 */
class LockTest extends FrameworkTestBase {

	/**
	 * A fixed id, so every user's repository of the same data store holds the same object and
	 * their locks can clash.
	 */
	private static final String BLOCK_ID = "block";

	/**
	 * JUnit makes a new instance per test, so each test gets a new store name and cannot see locks
	 * left by another.
	 */
	private final String _dataStore = "store-" + UUID.randomUUID();

	private final LockTable _locks = LockTable.forDataStore(_dataStore);

	/** @return a server connection of the user to this test's data store, with the object {@link #BLOCK_ID} named Engine */
	private MDFRepository connect(String user) throws Exception {
		// The repository name joins user and store, and the undo context is attached so operations
		// on it go through the history.
		MDFRepository repository = HostServices.attachUndoContext(new MDFRepository(user + "@" + _dataStore, _dataStore, user, "designer"));
		// Objects created here take no lock, as the first test asserts.
		history.execute(operation(repository, "create",
				() -> repository.createObject(MDFObject.class, null, null, BLOCK_ID).refSetValue(NAME, "Engine")), null, null);
		return repository;
	}

	private static MDFObject block(MDFRepository repository) {
		// Each repository owns only the block created in connect, so the first owned object is
		// that block.
		return repository.getOwnedObjects(null, MDFObject.class).get(0);
	}

	/**
	 * alsoDo runs inside the same operation as the rename, so anything it registers is checked by
	 * that operation's lock step.
	 */
	private static IStatus rename(MDFRepository repository, Runnable alsoDo) throws Exception {
		return history.execute(operation(repository, "rename", () -> {
			block(repository).refSetValue(NAME, "Gearbox");
			alsoDo.run();
		}), null, null);
	}

	/** The operation's change is undone and the operation is not on the undo stack. */
	private static void assertUndone(MDFRepository repository) {
		assertEquals("Engine", block(repository).refGetValue(NAME));
		// If the rename had stayed on the stack, the top label would be "rename" instead of
		// "create".
		assertEquals("create", history.getUndoOperation(repository.getUndoManager()).getLabel());
	}

	@Test
	void operationLocksWhatItChangedOrIsUndoneWhenAnotherUserHoldsIt() throws Exception {
		MDFRepository alice = connect("alice");
		MDFRepository bob = connect("bob");
		assertNull(_locks.holder(BLOCK_ID), "created objects need no lock");

		assertTrue(rename(alice, () -> { }).isOK());
		// The lock step after alice's rename leaves her as holder of the changed object.
		assertEquals("alice", _locks.holder(BLOCK_ID));
		assertEquals("Gearbox", block(alice).refGetValue(NAME));
		assertEquals("rename", history.getUndoOperation(alice.getUndoManager()).getLabel());

		IStatus status = rename(bob, () -> { });
		assertEquals("conflictError", ((IIdentifiableStatus)status).getId());
		// The conflict result maps bob's copy of the block to the user holding its lock.
		assertEquals("alice", ((LockConflictResult)((IResultStatus<?>)status).getResult()).getHolders().get(block(bob)));
		assertUndone(bob);
	}

	@Test
	void readOnlyAnswerSwitchesTheRepositoryToReadOnly() throws Exception {
		MDFRepository alice = connect("alice");
		// Marks the whole store read-only, so the next lock step is answered with a switch to
		// read-only.
		_locks.setReadOnly(true);

		IStatus status = rename(alice, () -> { });
		assertEquals("switchReadOnly", ((IIdentifiableStatus)status).getId());
		assertUndone(alice);
		assertFalse(block(alice).hasWriteAccess());
		// After the switch, changing the block throws instead of being recorded.
		assertThrows(IllegalStateException.class, () -> block(alice).refSetValue(NAME, "Axle"));
	}

	@Test
	void conflictUpdateTakesPrecedenceOverRestoringIllegalChanges() throws Exception {
		MDFRepository alice = connect("alice");
		_locks.lock("secret", "bob");
		// Registers a no-read-access shared lock on secret, which bob holds, so alice's operation
		// depends on an object it may not read.
		Runnable dependOnSecret = () -> alice.getIgnoreCheckInStatesAndLocksResult().putNoReadAccessSharedLock("secret");

		assertEquals("restoreIllegalChangesConflictError", ((IIdentifiableStatus)rename(alice, dependOnSecret)).getId());
		assertUndone(alice);

		_locks.lock(BLOCK_ID, "bob");
		// With the block itself also locked by bob, the plain conflict is reported instead of the
		// illegal-changes one.
		assertEquals("conflictError", ((IIdentifiableStatus)rename(alice, dependOnSecret)).getId());
		assertUndone(alice);
	}

	@Test
	void failingLockStepUndoesTheOperationAndBlocksTheRepositoryMeanwhile() throws Exception {
		MDFRepository alice = connect("alice");
		ExecutionException[] refused = new ExecutionException[1];
		Hashtable<String, Object> properties = new Hashtable<>();
		// The highest ranking makes the history use this handler in place of the one the host
		// registered.
		properties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		ServiceRegistration<IAdditionalModificationStateHandler> registration = context().registerService(IAdditionalModificationStateHandler.class,
				new AdditionalModificationStateHandler() {
					@Override
					public IStatus performPostOperationLockWithConflictCheck(IUndoableOperation operation, IExecutionWithIgnoreCheckInStatesAndLocks locks,
							String contextId, IProgressMonitor monitor) {
						refused[0] = assertThrows(ExecutionException.class,
								() -> history.execute(operation((MDFRepository)locks.getOutermostPackage(), "meanwhile", () -> { }), null, null));
						throw new IllegalStateException("server gone");
					}
				}, properties);
		IStatus status;
		try {
			status = rename(alice, () -> { });
		} finally {
			registration.unregister();
		}
		assertEquals(Messages.getString("RepositoryInfo.invalidAction"), refused[0].getMessage());
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The failure's message becomes the status message, and the rename is still undone.
		assertEquals("server gone", status.getMessage(), "the lock result's message");
		assertUndone(alice);
	}

	@Test
	void explicitRequestTakesTheLocksOrFailsOnAnotherUsersLock() throws Exception {
		MDFRepository alice = connect("alice");
		MDFRepository bob = connect("bob");

		assertTrue(LockDependentOperationUtils.handleAdditionalRequiredModifiableStates(alice.getContext().getId(), List.of(block(alice))).isOK());
		assertEquals("alice", _locks.holder(BLOCK_ID));

		// The extra true argument is passed for bob's request; the test expects an error and
		// alice's lock left in place.
		IStatus status = LockDependentOperationUtils.handleAdditionalRequiredModifiableStates(bob.getContext().getId(), List.of(block(bob)), true);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("alice", _locks.holder(BLOCK_ID));
	}
}
