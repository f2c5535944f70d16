/*
 * Passes lock and modifiable-state requests on to the IAdditionalModificationStateHandler that
 * AdditionalModificationStateUtil supplies, and returns an ERROR status instead of throwing when
 * no handler is found. The collection-based overloads wrap each element so that it requires
 * EDITABLE_VERSION and file the result under one context id. They then hand off to the map-based
 * overload. That overload tells the handler whether to use the operation history, based on whether
 * the history, cast to ILockableResource, currently holds an open lock.
 */
package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.status.ResultStatus;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.MDFObject;

import vi.concurrency.api.runnables.migration.ILockableResource;
import vi.mdf.nodsl.modeling.util.modification.AdditionalModificationStateUtil;
import vi.mdf.nodsl.modeling.util.modification.IAdditionalModificationStateHandler;

public class LockDependentOperationUtils {
    public static IStatus performPostOperationLockWithConflictCheck(IUndoableOperation operation,
            IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks, String contextId, IProgressMonitor monitor) {

        // The handler is looked up again on every call, so a handler registered later is picked up
        // without restarting.
        IAdditionalModificationStateHandler lockAdditionalArtifactsHandler = AdditionalModificationStateUtil.getAdditionalModificationStateHandler();

        if (lockAdditionalArtifactsHandler == null) {
            Log.errorMessage("Error finding valid IAdditionalModificationStateHander"
                    + " implementation. Execution of LockDependentOperations not possible.");
            // Callers must check the returned severity, because nothing is thrown here. This path
            // also logs an error, which the map-based overload does not do.
            return new Status(IStatus.ERROR, "vellavex.operationsframework",
                    "No IAdditionalModificationStateHander implementation found.");
        }

        return lockAdditionalArtifactsHandler.performPostOperationLockWithConflictCheck(operation, ignoreCheckInStatesAndLocks, contextId, monitor);
    }

    /**
     * Every element must be an MDFObject, or the cast throws ClassCastException. An empty
     * collection gives an empty map.
     */
    private static Map<ModifiableObjectWrapper, Set<ModifiableState>> getEditableVersionStatesFromMdfList(Collection<RefObject> elements) {
        Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredModifiableStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
        for (RefObject refObject : elements) {
            requiredModifiableStates.put(new ModifiableObjectWrapper((MDFObject) refObject),
                    EnumSet.of(ModifiableState.EDITABLE_VERSION));
        }
        return requiredModifiableStates;
    }

    public static IStatus handleAdditionalRequiredModifiableStates(String contextId, Collection<RefObject> elements) {
        // By default user interaction is allowed, because preventUserInteraction is false.
        return handleAdditionalRequiredModifiableStates(contextId, elements, false);
    }

    public static IStatus handleAdditionalRequiredModifiableStates(String contextId, Collection<RefObject> elements,
            boolean preventUserInteraction) {
        Map<ModifiableObjectWrapper, Set<ModifiableState>> editableVersionStatesFromMdfList = getEditableVersionStatesFromMdfList(elements);
        Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextIdToRequiredModifiableState = new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>();
        // Example: context "c" with elements a and b gives {"c" -> {a -> [EDITABLE_VERSION], b ->
        // [EDITABLE_VERSION]}}.
        contextIdToRequiredModifiableState.put(contextId, editableVersionStatesFromMdfList);
        return handleAdditionalRequiredModifiableStates(contextIdToRequiredModifiableState, preventUserInteraction);
    }

    /**
     * Like the lock method above, a missing handler leads to an ERROR status.
     */
    public static IStatus handleAdditionalRequiredModifiableStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextIdToRequiredModifiableState,
            boolean preventUserInteraction) {

        IAdditionalModificationStateHandler lockAdditionalArtifactsHandler = AdditionalModificationStateUtil.getAdditionalModificationStateHandler();

        if (lockAdditionalArtifactsHandler == null) {
            return new Status(IStatus.ERROR, "vellavex.operationsframework",
                    "No IAdditionalModificationStateHander implementation found.");
        }

        IStatus resultStatus;
        try {
            // This assumes the platform operation history implements ILockableResource. If it does
            // not, a ClassCastException escapes, because only ExecutionException is caught below.
            ILockableResource lockableResource = (ILockableResource) OperationHistoryFactory.getOperationHistory();
            // While an open lock is held, the handler is told not to use the operation history,
            // and in all other cases it is told to use it.
            boolean useOperationHistory = !lockableResource.isOpenLock();
            resultStatus = lockAdditionalArtifactsHandler.handleAdditionalRequiredModifiableStates(
                    contextIdToRequiredModifiableState, useOperationHistory, preventUserInteraction);
        } catch (ExecutionException e) {
            // The handler's ExecutionException is logged and turned into an error status, so this
            // method never throws that checked exception.
            Log.logException("", e);
            resultStatus = ResultStatus.createError(e);
        }

        return resultStatus;
    }
}
