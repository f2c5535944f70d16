/*
 * Stand-in for the model repository layer's lock and check-out handler (the IAdditionalModificationStateHandler
 * service the application registers): takes locks in the data store's in-memory lock table.
 */
package vi.mdf.nodsl.modeling.util.modification;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import com.itiv.generalStore.model.ContextRegistry;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.LockCollection;
import vellavex.mdf.deltamodel.IConflictResult;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.status.ResultStatus;
import vi.status.nodsl.base.IIdentifiableStatus;

/**
 * Takes the locks model changes need for the repository's user (a check-out counts as a lock here). A local
 * repository needs none. Locks are granted all or none:
 * <ul>
 * <li>the data store accepts no changes ({@link LockTable#isReadOnly()}): an error with a "switchReadOnly" status;</li>
 * <li>another user holds a changed object: an error with a "conflictError" status whose result is a
 * {@link LockConflictResult};</li>
 * <li>another user holds an element the changes depend on without read access: an error with a
 * "restoreIllegalChangesConflictError" status (the changes are illegal and get restored).</li>
 * </ul>
 * Locking changes no model object, so the work is the same with or without the operation history, and nobody is asked.
 */
public class AdditionalModificationStateHandler implements IAdditionalModificationStateHandler {

	private static final String PLUGIN_ID = "vi.mdf.nodsl.modeling"; //$NON-NLS-1$

	@Override
	public IStatus performPostOperationLockWithConflictCheck(IUndoableOperation operation,
			IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks, String contextId, IProgressMonitor monitor) {
		LockCollection locks = ignoreCheckInStatesAndLocks.buildLockCollection();
		IStatus status = lock(ignoreCheckInStatesAndLocks.getOutermostPackage(), locks, operation.getLabel());
		if (status.isOK()) {
			locks.states().forEach((wrapper, states) -> states.forEach(state -> ignoreCheckInStatesAndLocks.removeMissingArtifactState(wrapper, state)));
		}
		return status;
	}

	@Override
	public IStatus handleAdditionalRequiredModifiableStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextIdToRequiredModifiableState,
			boolean useOperationHistory, boolean preventUserInteraction) {
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Requested locks", null); //$NON-NLS-1$
		contextIdToRequiredModifiableState.forEach((contextId, required) -> {
			Map<MDFObjectWrapper, EnumSet<ModifiableState>> states = new LinkedHashMap<>();
			required.forEach((wrapper, state) -> states.computeIfAbsent(new MDFObjectWrapper(wrapper.object()), w -> EnumSet.noneOf(ModifiableState.class)).addAll(state));
			MDFOutermostPackage repository = (MDFOutermostPackage) ContextRegistry.getDefault().getContext(contextId).getOutermostPackage();
			result.add(lock(repository, new LockCollection(states, Set.of()), "The request")); //$NON-NLS-1$
		});
		return result;
	}

	private static IStatus lock(MDFOutermostPackage repository, LockCollection locks, String label) {
		LockTable table = LockTable.of(repository);
		if (table == null || (locks.states().isEmpty() && locks.sharedIds().isEmpty())) {
			return Status.OK_STATUS;
		}
		String user = repository.getDB().getLoginInfo().getLogin();
		synchronized (table) {
			if (table.isReadOnly()) {
				return new IdentifiedStatus<>("switchReadOnly", "The data store accepts no changes: the model is switched to read-only.", null); //$NON-NLS-1$
			}
			Map<MDFObject, String> conflicts = new LinkedHashMap<>();
			for (MDFObjectWrapper wrapper : locks.states().keySet()) {
				if (heldByOther(table, wrapper.object().refMofId(), user)) {
					conflicts.put(wrapper.object(), table.holder(wrapper.object().refMofId()));
				}
			}
			List<String> illegal = locks.sharedIds().stream().filter(id -> heldByOther(table, id, user)).toList();
			if (conflicts.isEmpty() && illegal.isEmpty()) {
				locks.states().keySet().forEach(wrapper -> table.lock(wrapper.object().refMofId(), user));
				return Status.OK_STATUS;
			}
			MultiStatus status = new MultiStatus(PLUGIN_ID, 0, label + " could not take the locks it needs.", null);
			if (!conflicts.isEmpty()) {
				StringBuilder text = new StringBuilder("Locked by other users:"); //$NON-NLS-1$
				conflicts.forEach((object, holder) -> text.append(' ').append(object.refMofId()).append(" (").append(holder).append(')')); //$NON-NLS-1$
				status.add(new IdentifiedStatus<>("conflictError", text.toString(), new LockConflictResult(repository, conflicts))); //$NON-NLS-1$
			}
			if (!illegal.isEmpty()) {
				status.add(new IdentifiedStatus<>("restoreIllegalChangesConflictError", //$NON-NLS-1$
						"The changes depend on elements other users hold, " + illegal + ", and are restored.", null));
			}
			return status;
		}
	}

	private static boolean heldByOther(LockTable table, String id, String user) {
		String holder = table.holder(id);
		return holder != null && !holder.equals(user);
	}

	/** An error status found by its id, carrying a result. */
	private static final class IdentifiedStatus<T> extends ResultStatus<T> implements IIdentifiableStatus {
		private final String _id;

		IdentifiedStatus(String id, String message, T result) {
			super(IStatus.ERROR, PLUGIN_ID, message);
			_id = id;
			setResult(result);
		}

		@Override
		public String getId() {
			return _id;
		}
	}

	/** The objects other users hold, with their holders; it adapts to the repository whose model is to be updated. */
	public static final class LockConflictResult implements IConflictResult, IAdaptable {
		private final MDFOutermostPackage _repository;
		private final Map<MDFObject, String> _holders;

		LockConflictResult(MDFOutermostPackage repository, Map<MDFObject, String> holders) {
			_repository = repository;
			_holders = holders;
		}

		/** @return the objects in conflict, each with the user holding its lock */
		public Map<MDFObject, String> getHolders() {
			return _holders;
		}

		@Override
		public IAdaptable getAdaptable() {
			return this;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return adapter.isInstance(_repository) ? adapter.cast(_repository) : null;
		}
	}
}
