/*
 * Stand-in for the model framework's ignore-check-in-states-and-locks scope: records what the model changes made
 * inside it touched and which modifiable states (locks, check-outs) they still need.
 */
package vi.mdf.nodsl.modeling.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.IChangedAttributes;
import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.LockCollection;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.checkout.service.ICheckoutModification;
import vellavex.mdf.checkout.service.ICheckoutValidator;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateObjectWrapper;
import vi.mdf.nodsl.modeling.util.modification.LockTable;

/**
 * An open ignore-check-in-states-and-locks scope of a repository and its record. On a server connection a changed
 * object that the repository's user holds no lock on in the data store's {@link LockTable} misses
 * {@link ModifiableState#EDITABLE_VERSION}, unless it was created in the scope; a local repository misses nothing.
 * A nested scope also reports its changes and missing states to the outer scope, which takes the locks.
 */
public class IgnoreCheckInStatesAndLocksScope implements IExecutionWithIgnoreCheckInStatesAndLocks {

	/** The changed features per object. */
	private static final class ChangedAttributes extends HashMap<MDFObject, Set<String>> implements IChangedAttributes {
		private static final long serialVersionUID = 1L;
	}

	private final IInternalMDFOutermostPackage _repository;
	private final IgnoreCheckInStatesAndLocksScope _outer;
	private final boolean _revokeNeutralChanges;
	private Runnable _onClose;
	private final Map<String, MDFObjectWrapper> _touched = new LinkedHashMap<>();
	private final Set<String> _newIds = new HashSet<>();
	private final ChangedAttributes _changedAttributes = new ChangedAttributes();
	private final LocallyChangedRelations _relations = new LocallyChangedRelations();
	private final Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missing = new LinkedHashMap<>();
	private final Map<MDFObjectWrapper, EnumSet<ModifiableState>> _candidates = new LinkedHashMap<>();
	private final Set<String> _sharedLocks = new LinkedHashSet<>();
	private final Set<MDFObjectProxy> _touchedProxies = new LinkedHashSet<>();
	private final Map<String, String> _checkoutReservations = new LinkedHashMap<>();
	private final List<ICheckoutValidator> _checkoutValidations = new ArrayList<>();
	private ICheckoutModification _checkoutModification;
	private boolean _readOnly;

	/**
	 * @param repository the repository
	 * @param outer the scope current when this one opened, or null
	 * @param revokeNeutralChanges whether neutral changes are to be revoked before locking
	 *            ({@link #useRevokeNeutralModelChanges()})
	 * @param onClose run once on {@link #close()}
	 */
	public IgnoreCheckInStatesAndLocksScope(IInternalMDFOutermostPackage repository, IgnoreCheckInStatesAndLocksScope outer,
			boolean revokeNeutralChanges, Runnable onClose) {
		_repository = repository;
		_outer = outer;
		_revokeNeutralChanges = revokeNeutralChanges;
		_onClose = onClose;
	}

	/**
	 * Records a model change made while this scope is current, after it was applied.
	 *
	 * @param object the changed object
	 * @param feature the changed feature, or null when the change created or deleted the object
	 */
	public void recordChange(MDFObject object, String feature) {
		if (_outer != null) {
			_outer.recordChange(object, feature);
		}
		if (_readOnly) {
			return;
		}
		String id = object.refMofId();
		MDFObjectWrapper wrapper = _touched.computeIfAbsent(id, key -> new MDFObjectWrapper(object));
		if (feature == null) {
			if (((MDFRepository)_repository).contains(object)) {
				_newIds.add(id);
			}
		} else {
			_changedAttributes.computeIfAbsent(object, key -> new LinkedHashSet<>()).add(feature);
		}
		if (!isImplicitlyLocked(id)) {
			addState(_missing, wrapper, ModifiableState.EDITABLE_VERSION);
		}
	}

	private void require(MDFObjectWrapper wrapper, ModifiableState state) {
		if (_outer != null) {
			_outer.require(wrapper, state);
		}
		if (!_readOnly) {
			addState(_missing, wrapper, state);
		}
	}

	private static void addState(Map<MDFObjectWrapper, EnumSet<ModifiableState>> states, MDFObjectWrapper wrapper, ModifiableState state) {
		states.computeIfAbsent(wrapper, key -> EnumSet.noneOf(ModifiableState.class)).add(state);
	}

	@Override
	public void close() {
		Runnable onClose = _onClose;
		_onClose = null;
		if (onClose != null) {
			onClose.run();
		}
	}

	@Override
	public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
		return _missing;
	}

	@Override
	public IChangedAttributes changedAttributes() {
		return _changedAttributes;
	}

	@Override
	public LocallyChangedRelations getChangeRelations() {
		return _relations;
	}

	@Override
	public boolean isNewUUID(String uuid) {
		return _newIds.contains(uuid);
	}

	@Override
	public MDFObjectWrapper getMDFObjectWrapper(String xmiId) {
		return _touched.get(xmiId);
	}

	@Override
	public boolean isNestedExecution() {
		return _outer != null;
	}

	@Override
	public void validateMissingStates() {
		_missing.keySet().removeIf(wrapper -> isImplicitlyLocked(wrapper.object().refMofId()));
	}

	@Override
	public boolean hasRequiredLocks() {
		return !getElementsWithMissingState(ModifiableState.EDITABLE_VERSION).isEmpty();
	}

	@Override
	public MDFOutermostPackage getOutermostPackage() {
		return _repository;
	}

	@Override
	public boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState) {
		EnumSet<ModifiableState> states = _missing.get(new MDFObjectWrapper(mdfObject));
		return states != null && states.contains(lockState);
	}

	/** The lock table locks single objects, so a tree lock is the lock of the object itself. */
	@Override
	public boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState) {
		return isAboutToBeLockedByCurrentUser(mdfObject, treeLockState);
	}

	@Override
	public boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject) {
		return isAboutToBeLockedByCurrentUser(mdfObject, ModifiableState.CHECKED_OUT);
	}

	@Override
	public boolean isEmptyLocksAndCheckouts() {
		return _missing.isEmpty() && _sharedLocks.isEmpty() && _checkoutReservations.isEmpty();
	}

	@Override
	public boolean isEmpty() {
		return _touched.isEmpty() && _touchedProxies.isEmpty() && _relations.isEmpty() && isEmptyLocksAndCheckouts();
	}

	@Override
	public boolean hasRequiredCheckoutElements() {
		return !getMissingCheckoutElements().isEmpty();
	}

	@Override
	public Set<MDFObject> getMissingCheckoutElements() {
		return getElementsWithMissingState(ModifiableState.CHECKED_OUT);
	}

	@Override
	@Deprecated
	public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper wrapper, ModifiableState missingModifiableState) {
		require(wrapper, missingModifiableState);
		return getElementsWithMissingState(missingModifiableState);
	}

	@Override
	public void putMissingArtefactStateCandidate(MDFObjectWrapper wrapper, ModifiableState missingModifiableState) {
		addState(_candidates, wrapper, missingModifiableState);
	}

	@Override
	public Set<ModifiableStateObjectWrapper> getAndClearMissingArtefactStateCandidates() {
		Set<ModifiableStateObjectWrapper> candidates = new LinkedHashSet<>();
		_candidates.forEach((wrapper, states) -> states.forEach(state -> candidates.add(new ModifiableStateObjectWrapper(wrapper, state))));
		_candidates.clear();
		return candidates;
	}

	@Override
	public void putMissingArtefactStates(Collection<ModifiableStateObjectWrapper> missingModifiableStates) {
		missingModifiableStates.forEach(missing -> require(missing.wrapper(), missing.state()));
	}

	/** True for objects created in the scope, objects the user already holds, and on a local repository. */
	@Override
	public boolean isImplicitlyLocked(String xmiid) {
		return _newIds.contains(xmiid) || LockTable.isHeldByUser(_repository, xmiid);
	}

	@Override
	public void putRemovedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper) {
		_relations.add(new LocallyChangedRelations.Change(wrapper, roleName, index, relatedWrapper, false));
	}

	@Override
	public void putAddedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper) {
		_relations.add(new LocallyChangedRelations.Change(wrapper, roleName, index, relatedWrapper, true));
	}

	@Override
	public void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
		EnumSet<ModifiableState> states = _missing.get(artifact);
		if (states != null && states.remove(missingArtefactState) && states.isEmpty()) {
			_missing.remove(artifact);
		}
	}

	@Override
	public void putNoReadAccessSharedLock(String xmiidDependentNoReadAccess) {
		_sharedLocks.add(xmiidDependentNoReadAccess);
	}

	@Override
	public boolean useRevokeNeutralModelChanges() {
		return _revokeNeutralChanges;
	}

	@Override
	public LockCollection buildLockCollection() {
		Map<MDFObjectWrapper, EnumSet<ModifiableState>> states = new LinkedHashMap<>();
		_missing.forEach((wrapper, missing) -> states.put(wrapper, EnumSet.copyOf(missing)));
		return new LockCollection(states, Set.copyOf(_sharedLocks));
	}

	@Override
	public void setToReadonly() {
		_readOnly = true;
	}

	@Override
	public void revertMissingArtifactStates() {
		_missing.clear();
		_candidates.clear();
	}

	@Override
	public void clearCandidates() {
		_candidates.clear();
	}

	@Override
	public Set<MDFObject> getElementsWithMissingState(ModifiableState stateToSearch) {
		return _missing.entrySet().stream().filter(entry -> entry.getValue().contains(stateToSearch)).map(entry -> entry.getKey().object())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Set<MDFObjectProxy> getTouchedProxies() {
		return _touchedProxies;
	}

	@Override
	public void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo) {
		_touchedProxies.add(touchedProxy);
	}

	@Override
	public boolean canAdd() {
		return !_readOnly;
	}

	@Override
	public void setOneTimeCheckoutModification(ICheckoutModification checkOutModification) {
		_checkoutModification = checkOutModification;
	}

	@Override
	public ICheckoutModification getOneTimeCheckoutModification() {
		return _checkoutModification;
	}

	@Override
	public void addOneTimeCheckoutValidation(ICheckoutValidator checkOutValidation) {
		_checkoutValidations.add(checkOutValidation);
	}

	@Override
	public List<ICheckoutValidator> getOneTimeCheckoutValidation() {
		return _checkoutValidations;
	}

	@Override
	public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStateCandidates() {
		return _candidates;
	}

	@Override
	public Set<String> getCheckoutReservations() {
		return _checkoutReservations.keySet();
	}

	@Override
	public void addCheckoutReservation(String versionId, String cr) {
		_checkoutReservations.put(versionId, cr);
	}
}
