/*
 * Stand-in for the model framework's IIgnoreCheckInStatesAndLocksResult: what changes made while check-in
 * states and locks were ignored touched, and which modifiable states, locks and check-outs they still need.
 */
package ru.novosoft.mdf.ext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.impl.LockCollection;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.checkout.service.ICheckoutModification;
import vellavex.mdf.checkout.service.ICheckoutValidator;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateObjectWrapper;

/** The record of an ignore-check-in-states-and-locks scope. */
public interface IIgnoreCheckInStatesAndLocksResult {

	/** @return the modifiable states the changed objects miss, per object (live) */
	Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates();

	/** @return the changed features per changed object */
	IChangedAttributes changedAttributes();

	/** @return the added and removed relations, in order */
	LocallyChangedRelations getChangeRelations();

	/** @return whether the object with this id was created in the scope */
	boolean isNewUUID(String uuid);

	/** @return the wrapper of the touched object with this id, or null */
	MDFObjectWrapper getMDFObjectWrapper(String xmiId);

	/** @return whether the scope was opened inside another one, which then takes the locks */
	boolean isNestedExecution();

	/** Drops the missing states that no longer are missing (locked meanwhile, or new objects). */
	void validateMissingStates();

	/** @return whether objects miss a lock */
	boolean hasRequiredLocks();

	/** @return the repository of the scope */
	MDFOutermostPackage getOutermostPackage();

	/** @return whether the lock step will take this state on the object for the current user */
	boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState);

	/** @return whether the lock step will take this tree-lock state on the object for the current user */
	boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState);

	/** @return whether the lock step will check the object out for the current user */
	boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject);

	/** @return whether no lock and no check-out is needed */
	boolean isEmptyLocksAndCheckouts();

	/** @return whether the scope recorded nothing */
	boolean isEmpty();

	/** @return whether objects miss a check-out */
	boolean hasRequiredCheckoutElements();

	/** @return the objects that miss a check-out */
	Set<MDFObject> getMissingCheckoutElements();

	/**
	 * Records a missing state.
	 *
	 * @return the objects that now miss that state
	 * @deprecated use {@link #putMissingArtefactStates(Collection)}
	 */
	@Deprecated
	Set<MDFObject> putMissingArtefactState(MDFObjectWrapper wrapper, ModifiableState missingModifiableState);

	/** Records a state the object may miss, to be decided later. */
	void putMissingArtefactStateCandidate(MDFObjectWrapper wrapper, ModifiableState missingModifiableState);

	/** @return the candidates, which are forgotten then */
	Set<ModifiableStateObjectWrapper> getAndClearMissingArtefactStateCandidates();

	/** Records missing states. */
	void putMissingArtefactStates(Collection<ModifiableStateObjectWrapper> missingModifiableStates);

	/** @return whether the object with this id needs no explicit lock */
	boolean isImplicitlyLocked(String xmiid);

	/** Records a removed relation. */
	void putRemovedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper);

	/** Records an added relation. */
	void putAddedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper);

	/** Forgets a missing state, e.g. once it was granted. */
	void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState);

	/** Records an element without read access that the changes depend on and that no other user may hold. */
	void putNoReadAccessSharedLock(String xmiidDependentNoReadAccess);

	/** @return whether neutral changes are to be revoked before locking */
	boolean useRevokeNeutralModelChanges();

	/** @return the locks to take */
	LockCollection buildLockCollection();

	/** Makes the record read-only: it takes no further entries. */
	void setToReadonly();

	/** Forgets the missing states and candidates, as the changes that needed them are reverted. */
	void revertMissingArtifactStates();

	/** Forgets the candidates. */
	void clearCandidates();

	/** @return the objects that miss this state */
	Set<MDFObject> getElementsWithMissingState(ModifiableState stateToSearch);

	/** @return the proxies the changes touched */
	Set<MDFObjectProxy> getTouchedProxies();

	/** Records a proxy touched through a relation of an object. */
	void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo);

	/** @return whether the record takes further entries */
	boolean canAdd();

	/** Sets the check-out modification used once by the next check-out. */
	void setOneTimeCheckoutModification(ICheckoutModification checkOutModification);

	/** @return the check-out modification used once by the next check-out, or null */
	ICheckoutModification getOneTimeCheckoutModification();

	/** Adds a validation run once by the next check-out. */
	void addOneTimeCheckoutValidation(ICheckoutValidator checkOutValidation);

	/** @return the validations run once by the next check-out */
	List<ICheckoutValidator> getOneTimeCheckoutValidation();

	/** @return the candidate missing states, per object (live) */
	Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStateCandidates();

	/** @return the version ids with a check-out reservation */
	Set<String> getCheckoutReservations();

	/** Reserves the check-out of a version for a change request. */
	void addCheckoutReservation(String versionId, String cr);
}
