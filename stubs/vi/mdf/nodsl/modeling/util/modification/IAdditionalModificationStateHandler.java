/*
 * Stand-in for the model repository layer's IAdditionalModificationStateHandler: the OSGi service that takes
 * the locks and check-outs model changes need.
 */
package vi.mdf.nodsl.modeling.util.modification;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;

/** Takes the modifiable states (locks, check-outs) that model changes need, for the current user. */
public interface IAdditionalModificationStateHandler {

	/**
	 * Takes the states an operation's changes miss, after the operation ran.
	 *
	 * @param operation the operation
	 * @param ignoreCheckInStatesAndLocks the record of the operation's ignore-checks scope
	 * @param contextId the id of the repository's context
	 * @param monitor the progress monitor
	 * @return OK, or an error whose tree names the conflict by an identifiable status
	 */
	IStatus performPostOperationLockWithConflictCheck(IUndoableOperation operation,
			IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks, String contextId, IProgressMonitor monitor);

	/**
	 * Takes explicitly requested states.
	 *
	 * @param contextIdToRequiredModifiableState the states per object, per context id
	 * @param useOperationHistory whether the work may run through the operation history
	 * @param preventUserInteraction whether the user must not be asked
	 * @return OK, or an error whose tree names the conflict by an identifiable status
	 * @throws ExecutionException when the states cannot be requested
	 */
	IStatus handleAdditionalRequiredModifiableStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> contextIdToRequiredModifiableState,
			boolean useOperationHistory, boolean preventUserInteraction) throws ExecutionException;
}
