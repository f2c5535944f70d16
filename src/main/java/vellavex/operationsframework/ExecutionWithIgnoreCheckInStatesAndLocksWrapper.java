/*
 * Adapts the result object that an internal outermost package hands out from
 * getIgnoreCheckInStatesAndLocksResult to the IExecutionWithIgnoreCheckInStatesAndLocks interface.
 * The result is read once in the constructor and kept in one field. Every method other than close
 * forwards to it with its arguments unchanged. Four methods cope with a missing result:
 * isNestedExecution answers false, isEmptyLocksAndCheckouts and isEmpty answer true, and
 * validateMissingStates does nothing. All other methods need a non-null result. The wrapper keeps
 * no state of its own, so anything set through it, such as reservations or one-time checkout
 * settings, goes to the delegate.
 */
package vellavex.operationsframework;

import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.checkout.service.ICheckoutModification;
import vellavex.mdf.checkout.service.ICheckoutValidator;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateObjectWrapper;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.IChangedAttributes;
import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.LockCollection;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

final class ExecutionWithIgnoreCheckInStatesAndLocksWrapper implements IExecutionWithIgnoreCheckInStatesAndLocks
{
    /**
     * Read once at construction and never reassigned by this class; null is tolerated only by
     * isNestedExecution, validateMissingStates, isEmptyLocksAndCheckouts and isEmpty.
     */
    private IIgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLocksResult;

    @SuppressWarnings("deprecation")
    public ExecutionWithIgnoreCheckInStatesAndLocksWrapper(IInternalMDFOutermostPackage outermostPackage)
    {
        // The package is queried only here; later calls on this wrapper never ask it again, even
        // if it would now return a different result.
        _ignoreCheckInStatesAndLocksResult = outermostPackage.getIgnoreCheckInStatesAndLocksResult();
    }

    /**
     * No-op: the wrapper acquires nothing, so closing it, for example at the end of a
     * try-with-resources block, leaves the delegate untouched and still reachable through the
     * other methods.
     */
    @Override
    public void close()
    {
    }

    @Override
    public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates()
    {
        // Forwarding method: like most in this class, it dereferences the field without a check,
        // so a null result raises NullPointerException here.
        return _ignoreCheckInStatesAndLocksResult.getMissingArtefactsStates();
    }

    @Override
    public IChangedAttributes changedAttributes()
    {
        return _ignoreCheckInStatesAndLocksResult.changedAttributes();
    }

    @Override
    public LocallyChangedRelations getChangeRelations()
    {
        return _ignoreCheckInStatesAndLocksResult.getChangeRelations();
    }

    @Override
    public boolean isNewUUID(String uuid)
    {
        return _ignoreCheckInStatesAndLocksResult.isNewUUID(uuid);
    }

    @Override
    public MDFObjectWrapper getMDFObjectWrapper(String xmiId)
    {
        return _ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(xmiId);
    }

    @Override
    public boolean isNestedExecution()
    {
        // A null result means no nested execution; otherwise the delegate's answer is passed
        // through, so the nested if works as a null-guarded call.
        if (_ignoreCheckInStatesAndLocksResult != null)
        {
            if (_ignoreCheckInStatesAndLocksResult.isNestedExecution())
                return true;
        }
        return false;
    }

    @Override
    public void validateMissingStates()
    {
        // Without a result there are no missing states to validate, so the call is skipped
        // silently rather than failing.
        if (_ignoreCheckInStatesAndLocksResult != null)
            _ignoreCheckInStatesAndLocksResult.validateMissingStates();
    }

    @Override
    public boolean hasRequiredLocks()
    {
        // Unlike the empty checks below, there is no null guard: a null result throws here instead
        // of reporting missing locks.
        return _ignoreCheckInStatesAndLocksResult.hasRequiredLocks();
    }

    @Override
    public MDFOutermostPackage getOutermostPackage()
    {
        return _ignoreCheckInStatesAndLocksResult.getOutermostPackage();
    }

    @Override
    public boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState)
    {
        return _ignoreCheckInStatesAndLocksResult.isAboutToBeLockedByCurrentUser(mdfObject, lockState);
    }

    @Override
    public boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState)
    {
        return _ignoreCheckInStatesAndLocksResult.isAboutToBeTreeLockedByCurrentUser(mdfObject, treeLockState);
    }

    @Override
    public boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject)
    {
        return _ignoreCheckInStatesAndLocksResult.isAboutToBeCheckedOutByCurrentUser(mdfObject);
    }

    @Override
    public boolean isEmptyLocksAndCheckouts()
    {
        // A null result is read as having no locks or checkouts at all.
        if (_ignoreCheckInStatesAndLocksResult == null)
            return true;

        return _ignoreCheckInStatesAndLocksResult.isEmptyLocksAndCheckouts();
    }

    @Override
    public boolean isEmpty()
    {
        // Null and an empty delegate both count as empty, so callers cannot tell a missing result
        // from an empty one.
        if (_ignoreCheckInStatesAndLocksResult == null || _ignoreCheckInStatesAndLocksResult.isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public boolean hasRequiredCheckoutElements()
    {
        return _ignoreCheckInStatesAndLocksResult.hasRequiredCheckoutElements();
    }
    
    @Override
    public Set<MDFObject> getMissingCheckoutElements()
    {
        return _ignoreCheckInStatesAndLocksResult.getMissingCheckoutElements();
    }

	@Override
	@SuppressWarnings("deprecation")
	public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper wrapper, ModifiableState missingModifiableState)
	{
		// Returns the delegate's set as is; this wrapper does not filter or wrap it.
		return _ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper, missingModifiableState);
	}
	
	@Override
	public void putMissingArtefactStateCandidate(MDFObjectWrapper wrapper, ModifiableState missingModifiableState)
	{
		_ignoreCheckInStatesAndLocksResult.putMissingArtefactStateCandidate(wrapper, missingModifiableState);		
	}
	
	@Override
	public Set<ModifiableStateObjectWrapper> getAndClearMissingArtefactStateCandidates()
	{
		// Forwards only; any clearing happens inside the delegate, so repeated calls see whatever
		// the delegate leaves behind.
		return _ignoreCheckInStatesAndLocksResult.getAndClearMissingArtefactStateCandidates();
	}
	
	@Override
	public void putMissingArtefactStates(Collection<ModifiableStateObjectWrapper> missingModifiableStates)
	{
		_ignoreCheckInStatesAndLocksResult.putMissingArtefactStates(missingModifiableStates);		
	}	

    @Override
    public boolean isImplicitlyLocked(String xmiid)
    {
        return _ignoreCheckInStatesAndLocksResult.isImplicitlyLocked(xmiid);
    }

	@Override
	public void putRemovedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper)
	{
		// All four arguments, including the index into the role, are passed through without range
		// checks here.
		_ignoreCheckInStatesAndLocksResult.putRemovedRelation(wrapper,roleName, index, relatedWrapper);
	}

	@Override
	public void putAddedRelation(MDFObjectWrapper wrapper, String roleName, int index, MDFObjectWrapper relatedWrapper)
	{
		_ignoreCheckInStatesAndLocksResult.putAddedRelation(wrapper, roleName, index, relatedWrapper);
	}

    @Override
	public void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState)
	{
		_ignoreCheckInStatesAndLocksResult.removeMissingArtifactState(artifact, missingArtefactState);		
	}
    
    @Override
	public void putNoReadAccessSharedLock(String xmiidDependentNoReadAccess)
	{
		this._ignoreCheckInStatesAndLocksResult.putNoReadAccessSharedLock(xmiidDependentNoReadAccess);
		
	}
    
    @Override
	public boolean useRevokeNeutralModelChanges()
	{
	// Forwarded flag; the wrapper has no setting of its own for revoking neutral model changes.
	return this._ignoreCheckInStatesAndLocksResult.useRevokeNeutralModelChanges();
	}    
    
    @Override
    public LockCollection buildLockCollection()
	{
		// Builds nothing itself: the lock collection comes straight from the delegate, created or
		// reused as the delegate decides.
		return this._ignoreCheckInStatesAndLocksResult.buildLockCollection();
	}
    
    @Override
    public void setToReadonly()
	{
		this._ignoreCheckInStatesAndLocksResult.setToReadonly();		
	} 
    
    @Override
    public void revertMissingArtifactStates()
	{
		this._ignoreCheckInStatesAndLocksResult.revertMissingArtifactStates();		
	}    
    
    @Override
	public void clearCandidates()
	{
		this._ignoreCheckInStatesAndLocksResult.clearCandidates();		
	}    
    
    @Override
	public Set<MDFObject> getElementsWithMissingState(ModifiableState stateToSearch)
	{
		return this._ignoreCheckInStatesAndLocksResult.getElementsWithMissingState(stateToSearch);
	}
    
    @Override
	public Set<MDFObjectProxy> getTouchedProxies()
	{
		return this._ignoreCheckInStatesAndLocksResult.getTouchedProxies();
	}
    
    @Override
	public void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo)
	{
    	this._ignoreCheckInStatesAndLocksResult.putMDFObjectRelatedProxyTouched(sourceArtifact, touchedProxy, relationInfo);		
	}

	@Override
	public boolean canAdd()
	{
		return this._ignoreCheckInStatesAndLocksResult.canAdd();
	}

	@Override
	public void setOneTimeCheckoutModification(ICheckoutModification checkOutModification)
	{
		// The wrapper stores nothing: the modification goes to the delegate, and
		// getOneTimeCheckoutModification asks that same delegate for it.
		this._ignoreCheckInStatesAndLocksResult.setOneTimeCheckoutModification(checkOutModification);
	}

	@Override
	public ICheckoutModification getOneTimeCheckoutModification()
	{
		return this._ignoreCheckInStatesAndLocksResult.getOneTimeCheckoutModification();
	}

	@Override
	public void addOneTimeCheckoutValidation(ICheckoutValidator checkOutValidation)
	{
		// Validators are handed to the delegate one at a time; getOneTimeCheckoutValidation
		// returns the delegate's list, not a copy made here.
		this._ignoreCheckInStatesAndLocksResult.addOneTimeCheckoutValidation(checkOutValidation);		
	}

	@Override
	public List<ICheckoutValidator> getOneTimeCheckoutValidation()
	{
		return this._ignoreCheckInStatesAndLocksResult.getOneTimeCheckoutValidation(); 
	}
	
	@Override
	public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStateCandidates()
	{
		return this._ignoreCheckInStatesAndLocksResult.getMissingArtefactsStateCandidates();
	}
	
	@Override
	public Set<String> getCheckoutReservations()
	{
		return this._ignoreCheckInStatesAndLocksResult.getCheckoutReservations();
	}
	
	@Override
	public void addCheckoutReservation(String versionId, String cr)
	{
		// Both the version id and the reservation string go to the delegate;
		// getCheckoutReservations reads them back only as the delegate exposes them.
		this._ignoreCheckInStatesAndLocksResult.addCheckoutReservation(versionId, cr);
	}
}
