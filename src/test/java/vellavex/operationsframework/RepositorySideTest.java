/*
 * Covers three repository-side helpers. BasicModelOperationsServiceProvider looks its service up
 * in the OSGi registry. OperationAwareFeatureListener hands its callback one batch of feature
 * events per finished operation, and only for the repository it is hooked on.
 * IUniquenessNameSuffixChecker decides whether an object's name may be reset to a base name
 * without a uniqueness suffix. Repositories and objects are created fresh in each test, and
 * listeners are unhooked in finally or try-with-resources.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.BasicModelOperationsServiceProvider;
import vellavex.operationsframework.operations.IBasicModelOperationsService;
import vellavex.operationsframework.operations.mdf.IUniquenessNameSuffixChecker;
import vellavex.operationsframework.operations.mdf.OperationAwareFeatureListener;
import vellavex.utilities.ISafeAutoCloseable;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.modification.LockTable;

/**
 * J39-J41: the basic model-operations service, feature events batched per operation, and the uniqueness-suffix
 * check.
 */
class RepositorySideTest extends FrameworkTestBase {

	@Test
	void serviceProviderGivesTheRegisteredServiceOrNull() {
		// With nothing registered, the provider returns null instead of throwing.
		assertNull(BasicModelOperationsServiceProvider.getService());
		// A dynamic proxy whose methods all return null is enough, because the test only compares
		// identity and never calls it.
		IBasicModelOperationsService service = (IBasicModelOperationsService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IBasicModelOperationsService.class }, (proxy, method, args) -> null);
		ServiceRegistration<IBasicModelOperationsService> registration = context().registerService(IBasicModelOperationsService.class, service, null);
		try {
			assertSame(service, BasicModelOperationsServiceProvider.getService());
		} finally {
			registration.unregister();
		}
		// After unregistering, the provider returns null again, so it looks the service up on each
		// call.
		assertNull(BasicModelOperationsServiceProvider.getService());
	}

	/**
	 * Each delivered batch is reduced to its events' new values, so a test can compare the batches
	 * with plain nested lists.
	 */
	private static OperationAwareFeatureListener listener(List<List<Object>> batches) {
		return new OperationAwareFeatureListener(events -> batches.add(events.stream().map(MDFFeatureEvent::getNewValue).toList()));
	}

	@Test
	void featureEventsArriveOncePerFinishedOperationOfTheHookedRepository() throws Exception {
		MDFRepository repository = openRepository(), other = openRepository();
		MDFObject block = createObject(repository, "Engine"), pump = createObject(other, "Pump");
		List<List<Object>> batches = new ArrayList<>();
		OperationAwareFeatureListener listener = listener(batches);
		// The hook lasts only for the try block and covers only repository, so the rename in other
		// and the redo after the block produce no batch.
		try (ISafeAutoCloseable hooked = listener.execHookedOutermost(repository)) {
			history.execute(operation(repository, "rename", () -> {
				block.refSetValue(NAME, "Gearbox");
				block.refSetValue("mass", 3);
			}), null, null);
			history.execute(operation(other, "rename pump", () -> pump.refSetValue(NAME, "Valve")), null, null);
			history.undo(repository.getUndoManager(), null, null);
		}
		history.redo(repository.getUndoManager(), null, null);
		// The execute gives one batch [Gearbox, 3]. The undo gives [null, Engine]: mass goes back
		// to unset and the name to Engine, in reverse order of the changes.
		assertEquals(List.of(List.of("Gearbox", 3), Arrays.asList(null, "Engine")), batches);
	}

	@Test
	void failedOperationPassesOnlyMergedEvents() throws Exception {
		MDFRepository repository = openRepository();
		MDFObject block = createObject(repository, "Engine");
		List<List<Object>> batches = new ArrayList<>();
		OperationAwareFeatureListener listener = listener(batches);
		listener.hook(repository);
		try {
			AbstractModelOperation failing = new AbstractModelOperation("fail") {
				@Override
				public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
					block.refSetValue(NAME, "Gearbox");
					return Status.error("failed");
				}
			};
			failing.addContext(repository);
			assertFalse(history.execute(failing, null, null).isOK());
			history.execute(rename(repository, block, "Motor"), null, null);
		} finally {
			// Unhooked in finally, so a failing assertion does not leave the listener on the
			// repository.
			listener.unhook();
		}
		// The failed operation still produces a batch, but an empty one; the reverted rename to
		// Gearbox is not passed on. The next rename arrives as usual.
		assertEquals(List.of(List.of(), List.of("Motor")), batches);
	}

	@Test
	void uniquenessSuffixMayBeResetToAFreeNameOfAWritableCheckedOutObject() throws Exception {
		MDFRepository repository = openRepository();
		createObject(repository, "Engine");
		MDFObject gearbox = createObject(repository, "Gearbox (1)");
		// gearbox is named Gearbox (1). Resetting it to " Gearbox " is allowed despite the
		// padding, because no other object holds Gearbox. "Engine " is refused because another
		// object is already named Engine. A null base name is accepted.
		assertTrue(IUniquenessNameSuffixChecker.checkUniquenessSuffix(gearbox, " Gearbox ", NAME));
		assertFalse(IUniquenessNameSuffixChecker.checkUniquenessSuffix(gearbox, "Engine ", NAME));
		assertTrue(IUniquenessNameSuffixChecker.checkUniquenessSuffix(gearbox, null, NAME));
		// With the attribute label instead of NAME, the context-name variant refuses the same base
		// name.
		assertFalse(IUniquenessNameSuffixChecker.checkUniquenessSuffixContextNameAttribute(gearbox, "Gearbox", "label"));
		history.execute(operation(repository, "delete", () -> repository.deleteObject(gearbox)), null, null);
		// Once the object is deleted, the check refuses even a free name.
		assertFalse(IUniquenessNameSuffixChecker.checkUniquenessSuffix(gearbox, "Gearbox", NAME));

		// Built with a user and a role, so objects are writable only after that user locks them.
		MDFRepository server = new MDFRepository("uniqueness", "uniquenessStore", "me", "engineer");
		MDFObject valve = server.createObject(MDFObject.class, null, null, null);
		// valve is not locked yet, so the plain check refuses while the context-name variant
		// accepts.
		assertFalse(IUniquenessNameSuffixChecker.checkUniquenessSuffix(valve, "Valve", NAME));
		assertTrue(IUniquenessNameSuffixChecker.checkUniquenessSuffixContextNameAttribute(valve, "Valve", NAME));
		LockTable.of(server).lock(valve.refMofId(), "me");
		// After "me" locks valve, the same check succeeds.
		assertTrue(IUniquenessNameSuffixChecker.checkUniquenessSuffix(valve, "Valve", NAME));
	}
}
