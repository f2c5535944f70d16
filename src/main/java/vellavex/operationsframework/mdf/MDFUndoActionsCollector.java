/*
 * Collects the undoable actions that an MDF repository reports and keeps them in lists, so that a
 * change made inside an execution can be rolled back, handed to an Eclipse operation, or replayed
 * later. A repository is attached with setRepository, which registers this object as the
 * repository's undo manager and as a listener and approver on the operation history. Callers
 * bracket model changes with startExecution and stopExecution, or use runUnlogged, which opens its
 * own execution and a savepoint and rolls back to it if the callable or the delta validation
 * fails. The undo policy state (enabled, executing, undoing, redoing, disabled), the nesting
 * count, the execution id and the two action lists are shared by all these paths. Undo and redo
 * replay given action lists inside many scopes that switch off repository checks.
 */
package vellavex.operationsframework.mdf;

import vellavex.operationsframework.operations.Messages;
import vellavex.deltamodel.IDeltaModel;
import vellavex.log.Log;
import vellavex.operationsframework.IOutOfTimelineOperationHistory;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.operationsframework.exception.IllegalRunUnlogedStateException;
import vellavex.operationsframework.exception.IllegalUndoActionCollectorStateException;
import vellavex.operationsframework.exception.InvalidUndoActionsSavepointException;
import vellavex.utilities.ConstantFinder;
import vellavex.utilities.IListenerRegistration;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

import com.itiv.generalStore.model.MDFRuntimeException;
import com.itiv.generalStore.utilities.GNullProgressMonitor;
import com.itiv.generalStore.utilities.GProgressMonitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.TooManyListenersException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.IShadowableObject;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.TimeSliceMode;
import ru.novosoft.mdf.ext.undo.IWorkbenchRestarter;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
* The MDFUndoActionsCollector is a collector which as the name suggests collects MDFUndoableActions fired from the mdf Model.
* The undo collector needs to track the state of the mdf model and the delta model.
* Therefore the undo collector starts the execution mode. During execution model changes (i.e. 
* dirty events) and undoable actions are allowed.</br>
* Undoable actions will be marked as triggered if the operation does not have started. For this the undo collector
* is defined as an operation approver. The undo collector checks for the equality of the repository of the own repositor
* with the repositories of the current operation.</br>
* After the operation is finished the triggered events will be added to the operation using the ITriggeredActionContainer. 
* The undo collector itself needs not to be the one who undos or redos this actions.</br>
* If an unlogged change or the delta validation fails, the changes are undone until the last save point.
*
*/
public class MDFUndoActionsCollector implements IMDFUndoActionsCollector, IAdaptable, IOperationApprover2, IShadowableObject, Cloneable {

	/**
	 * Message of the IllegalArgumentException thrown by runUnlogged when it is given a null post
	 * action.
	 */
	public static final String POST_ACTION_NULL_MESSAGE = "null must not be passed as postAction."; //$NON-NLS-1$
	/**
	 * Attached repository, or null when detached; apart from the methods that test it first, the
	 * methods here dereference it and so need a repository to be set.
	 */
	protected IInternalMDFOutermostPackage _repository = null;
	/**
	 * Nesting depth of executions. Only the outermost stop finishes the repository operation:
	 * start, start, stop, stop gives 1, 2, then 1 with no finish, then 0 after finishing.
	 */
	private int _executingCount = 0;
	/**
	 * Holds the current UndoPolicyState; execUndoPolicy switches it for a try-with-resources
	 * scope, and enlistUndo uses it to decide whether an action is kept.
	 */
	private UndoPolicy _undoPolicy = new UndoPolicy(this);
	/**
	 * Stack of savepoints with the newest last; each records the sizes of both action lists when
	 * it was taken.
	 */
	private Deque<SavePoint> _savePoints = new ArrayDeque<>();
	/**
	 * Actions collected during the current execution, in the order they happened; savepoint
	 * indexes point into this list.
	 */
	private List<MDFUndoableAction> _actionList = new ArrayList<>();
	/**
	 * Actions enlisted through enlistMissingStateUndo, kept apart from the main list, with their
	 * own savepoint index.
	 */
	private List<MDFUndoableAction> _missingStateActions = new ArrayList<>();
	/**
	 * The operation that the history is about to execute for this repository; proceedExecuting
	 * sets it and completion events, unhooking and reset clear it. TO_NEXT_OPERATION attaches
	 * triggered actions to it.
	 */
	private IUndoableOperation _currentOperationToExecute;
	/**
	 * Id of the running execution; non-null only between a successful start and the outermost
	 * stop, or during a runUnlogged that opened its own execution.
	 */
	private String _executionId;
	/**
	 * Id and action list of the last finished execution, stored at the outermost stop so that
	 * getAndResetAtomicUndoActions can hand them out once afterwards.
	 */
	private Pair<String, List<MDFUndoableAction>> _executionId2AtomicUndoActions = new Pair<>(); 
	/**
	 * Thread currently inside runUnlogged, guarded by _syncLockHoldingThread; a second thread
	 * entering is turned away.
	 */
	private Thread _currentHoldingThread = null;
	/**
	 * Records a failed undo or redo; while set, runUnlogged refuses to run.
	 */
	private Exception _exceptionDuringUndoRedo = null;
	/**
	 * Further undo contexts that matches() accepts besides this collector itself.
	 */
	private List<IUndoContext> _childUndoContexts = new ArrayList<IUndoContext>();
	private MDFUndoActionsCollectorState _state = new MDFUndoActionsCollectorState();
	private String _contextId = null;
	/**
	 * Which history direction was running when runUnlogged opened its own execution; it decides
	 * which operation receives the triggered actions and whether they count as out of timeline.
	 */
	private enum DISyncTriggeredCause{
		NONE, 
		UNDO_DI_SYNC,
		REDO_DI_SYNC
	}
	private DISyncTriggeredCause _diSyncTrigger = DISyncTriggeredCause.NONE;
	private final IOperationHistory _operationHistory = OperationsFrameworkActivator.getOperationHistory();
	/**
	 * After each finished operation that touches this repository, resets nesting and operation
	 * counts that were left unbalanced.
	 */
	private final IOperationHistoryListener _operationHistoryListener = new IOperationHistoryListener() {
		
		@Override
		public void historyNotification(OperationHistoryEvent event) {
			// Events of operations that do not involve this repository are ignored.
			Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(event.getOperation());
			if(!repositories.contains(_repository)) {
				return;
			}
				
			// Only completion events are handled; all other event types leave the switch without
			// effect.
			switch( event.getEventType() ) {
			case OperationHistoryEvent.DONE: //Fall Through
			case OperationHistoryEvent.OPERATION_NOT_OK: //Fall Through
			case OperationHistoryEvent.REDONE: //Fall Through
			case OperationHistoryEvent.UNDONE:
				_currentOperationToExecute = null;
				try {
					String[] flags = null;
					// The check is skipped while executing, because a nested execution may still
					// be open and its count is then expected to be non-zero.
					if(_executingCount != 0 && getUndoPolicy() != UndoPolicyState.EXECUTING) {
						// The constant names of the event type are looked up only when a warning
						// is actually logged.
						flags = ConstantFinder.findConstants( OperationHistoryEvent.class, event.getEventType(), false );
						Log.warning("Repositorys' execution count should be 0 after operation " + Arrays.toString( flags ) + " Label: " + event.getOperation().getLabel() + ", but it is " + _executingCount +  ". Resetting to 0.", new Object[0]);
						_executingCount = 0;
					}
				
					if(_repository != null && getUndoPolicy() != UndoPolicyState.EXECUTING) {
							
						// The package's operation count is reset on every handled event, and a
						// warning is logged only if it was not already zero.
						int operationCount = _repository.resetOperationCount(MDFUndoActionsCollector.this);
						if(operationCount != 0) {
							if(flags == null) {
								flags = ConstantFinder.findConstants( OperationHistoryEvent.class, event.getEventType(), false );
							
							}
							Log.warning("Outermost package's operation count should be 0 after operation " + Arrays.toString( flags ) + " Label: " + event.getOperation().getLabel() + ", but it was " + operationCount + ". Reset to 0.", new Object[0]);
						}
					}
				} catch (IllegalArgumentException iae) {
					// Logged rather than rethrown, so the history's notification of other
					// listeners goes on.
					Log.logException(
							"Unable to reset operation count: " + iae.getMessage(), //$NON-NLS-1$
							iae);
				}
				break;
			}
		}
	};
	/**
	 * Monitor for reading and changing _currentHoldingThread.
	 */
	private Object _syncLockHoldingThread = new Object();
	/**
	 * Callbacks run by notifyFlushUndo; addFlushUndoListener adds to it and the returned
	 * registration removes from it.
	 */
	private final Collection<Runnable> _flushUndoListeners = new ArrayList<Runnable>();
	
	/**
	 * No state is set here; a repository is attached later through setRepository.
	 */
	protected MDFUndoActionsCollector() {
	}
	
	/**
	 * Passing the repository already attached does nothing. Otherwise leftover counts are reset,
	 * the old repository is unhooked and the new one is hooked; passing null only detaches and
	 * leaves the policy DISABLED.
	 */
	public void setRepository(MDFOutermostPackage theRepository) {
		if(_repository == theRepository) {
			return;
		}
		if(_executingCount != 0) {
        	Log.warning("Repositorys' execution count is not 0 but " + _executingCount + ". Resetting to 0.", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
        	_executingCount = 0;
		}
		
		// This must run while _repository still refers to the old package, before it is replaced
		// below.
		resetOperationCountOfOutermostPackage();
		
		if(_repository != null) {
			unhookRepository(_repository);
		}
		_repository = (IInternalMDFOutermostPackage)theRepository;
		
		if(theRepository != null) {
			hookRepository(_repository);
		}
	}
	
	/**
	 * Resets the attached package's operation count and logs a warning if it was not zero; an
	 * IllegalArgumentException from the reset is only logged.
	 */
	private void resetOperationCountOfOutermostPackage() {
		try {
			if(_repository != null) {
				int operationCount = _repository.resetOperationCount(MDFUndoActionsCollector.this);
				if(operationCount != 0) {
					Log.warning("Outermost package's operation count was not 0  but " + operationCount + ". Reset to 0.",new Object[0]);
				}
			}
		} catch (IllegalArgumentException iae) {
			Log.logException(
					"Unable to reset operation count: " + iae.getMessage(), //$NON-NLS-1$
					iae);
		}
	}
	
	/**
	 * Registers this collector as undo manager, history listener and operation approver, then
	 * enables collection and sets immediate events. If the repository already has another undo
	 * manager, the exception stops all of these steps and is only logged.
	 */
	private void hookRepository(MDFOutermostPackage theRepository) {
		try {
			theRepository.addUndoManager(this);
			_operationHistory.addOperationHistoryListener(_operationHistoryListener);
			_operationHistory.addOperationApprover(this);
			//TODO Check flag and read flag from config param
			setUndoPolicy(UndoPolicyState.ENABLED);
			theRepository.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.IMMEDIATE);
		} catch (TooManyListenersException e) {
			//If unhooking works, this code should NEVER be reached
            Log.logException( "Tried to overwrite an existing undo-manager with a new one without unhook. Other undo-manager is {0}", e, new Object[] { theRepository.getUndoManager() } ); //$NON-NLS-1$
		}		
	}
	
	/**
	 * Undoes what hookRepository did, in reverse: history registrations first, then the undo
	 * manager, and finally the policy is set to DISABLED so that further actions are dropped.
	 */
	private void unhookRepository(MDFOutermostPackage theRepository) {
		_operationHistory.removeOperationHistoryListener(_operationHistoryListener);
		_operationHistory.removeOperationApprover(this);
		_currentOperationToExecute = null;
		theRepository.removeUndoManager(this);
		//TODO Check if old state should be remembered??
		setUndoPolicy(UndoPolicyState.DISABLED);
	}
	
	/**
	 * Suspended state drops every action. EXECUTING keeps the action; ENABLED keeps it and also
	 * logs a warning about a change made outside an operation. UNDOING, REDOING and DISABLED drop
	 * it.
	 */
	private void enlistUndo(MDFUndoableAction action, List<MDFUndoableAction> undoList) {
		if (_state.isSuspended()) {
			return;
		}
		
	    if(getUndoPolicy().equals(UndoPolicyState.EXECUTING)) {
	    	addUndoAction(action, undoList);
	    } else if(getUndoPolicy().equals(UndoPolicyState.ENABLED)) {
	    	addUndoAction(action, undoList);
	    	//TODO Inkrement further warnings??
	    	incrementWarningCounter(action);
	    }
	}
	
	/**
	 * Null actions are ignored; once the error flag is set, adding throws until the flag is
	 * cleared by a start of execution, a redo or runUnlogged.
	 */
	private void addUndoAction(MDFUndoableAction action, List<MDFUndoableAction> undoList) {
		if (action == null) {
			return;
		}
		
		if (isInErrorState()) {
			throw new IllegalUndoActionCollectorStateException("Executing model operations is forbidden because of a previous error.");
		}
		undoList.add(action);
	}
	
	/**
	 * Warnings 1 to 10 are logged with a thread dump, the tenth also with a notice, and from the
	 * eleventh on nothing is logged until the counter is reset at the next start or outermost stop
	 * of an execution.
	 */
	private void incrementWarningCounter(MDFUndoableAction action) {
		int warningsSinceLastOperation = _state.incrementAndGetThrownWarningsSinceLastOperation();
		if(warningsSinceLastOperation <= 10) {
			Log.warning(Messages.getString("MDFUndoActionsCollector.ModelChangeWithoutOperation" ,action), new Object[0]); //$NON-NLS-1$
			Log.dumpCurrentThread();
		}
		if(warningsSinceLastOperation == 10) {
			Log.warning("NO FURTHER WARNINGS of ModelChanges without operation to avoid bloat of log-file - until next operation was executed", new Object[0]); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks whether collector is in error state.
	 * <p>
	 * Error state means, that an error occured, while running {@link #startExecution()} and {@link #stopExecution()} or
	 * {@link #executionFailed()}. If that is the case, {@link #startExecution()} is best called before adding any
	 * further {@link MDFUndoableAction}s, or an {@link IllegalUndoActionCollectorStateException} is thrown.
	 * <p>
	 * This feature is introduced to stop further misbheavior of the model change framework, when some kind of error
	 * occured. Typically this means, a listener to own repository or undo collector throws an exception.
	 * 
	 * @return true, if is in error state
	 */
	public boolean isInErrorState() {
		return _state.isErrorDuringExecute();
	}
	
	/**
	 * Clears the error flag for the length of the returned scope and puts the earlier value back
	 * when it closes, so an undo is not blocked by an earlier error and the error state stays the
	 * same afterwards.
	 */
	private ISafeAutoCloseable execWithResetErrorState() {
		boolean oldState = _state.isErrorDuringExecute();
		_state.setErrorDuringExecute(false);
		return () -> _state.setErrorDuringExecute(oldState);
	}

	@Override
	public void enlistUndo(MDFUndoableAction action) {
		enlistUndo(action, _actionList);
	}
	
	/**
	 * Puts the action into the separate missing-state list, which is rolled back with savepoints
	 * but not handed out as atomic actions.
	 */
	public void enlistMissingStateUndo(MDFUndoableAction action) {
		enlistUndo(action, _missingStateActions);
	}

	@Override
	public SavePoint addSavePoint() {
		if (!isDisabled() && !isExecuting() ) {
			throw new InvalidUndoActionsSavepointException("Savepoint can only be added during executing");
		}
		SavePoint savePoint = new SavePoint(_actionList.size(), _missingStateActions.size(), UUIDFactory.createUUID());
    	_savePoints.addLast( savePoint );
    	IDeltaModel deltaModel = getDeltaModel();
		if(deltaModel != null) {
			deltaModel.addUndoSavePointForRunUnlogged(savePoint.getUuid(), "Unlogged");
		}
    	return savePoint;
	}
	
	@Override
	public void undoUntilLastSavePoint(SavePoint savePoint) {
		boolean savePointExists = checkIfSavepointExists( savePoint );
		
		if (!savePointExists) {
			throw new InvalidUndoActionsSavepointException("Error during undo till savepoint. The requested savepoint is not existing on undo stack.");
		}
		SavePoint peekLast = _savePoints.peekLast();
		if (peekLast != savePoint) {
			Log.warning("The requested savepoint to undo is not the last on the stack.", new Object[0]);
		}
		
		IDeltaModel deltaModel = getDeltaModel();
		if(deltaModel != null) {
			deltaModel.undoTillSavePoint(savePoint.getUuid(), true);
		}
		
		// do the undos
		Integer lastIndex = removeSavepoint(savePoint, false);
		
		// Main actions come first in this list and missing-state actions last; since undo walks
		// backwards, the missing-state actions are undone first.
		List<MDFUndoableAction> allUndoActions = new ArrayList<>();
		List<MDFUndoableAction> actionsListToUndo = _actionList.subList(lastIndex, _actionList.size() );
		List<MDFUndoableAction> missingStateUndoList = _missingStateActions.subList(savePoint.getMissingStateIndex(), _missingStateActions.size());
		
		allUndoActions.addAll(actionsListToUndo);
		allUndoActions.addAll(missingStateUndoList);
		
		if(!allUndoActions.isEmpty()) {
			internalUndo(null, allUndoActions, null);
			// Clearing the subList views cuts the backing lists back to the savepoint sizes. This
			// happens only after a successful undo, because an exception from internalUndo skips
			// it.
			actionsListToUndo.clear();
			missingStateUndoList.clear();
		}
	}
	
	@Override
	public boolean isSavePointValid(SavePoint savePoint) {
		return checkIfSavepointExists(savePoint);
	}
	
	/**
	 * Null when no repository is attached, and every caller then skips the delta-model step.
	 */
	private IDeltaModel getDeltaModel() {
		if (_repository == null)
			return null;
		return _repository.getDB().getDeltaModel();
	}
	
	/**
	 * Pops savepoints from the top until the given one has been removed, so any newer ones are
	 * discarded with it, and returns its main-list index. The savepoint must be on the stack,
	 * otherwise removeLast empties the deque and throws NoSuchElementException.
	 */
	private Integer removeSavepoint(SavePoint savePoint, boolean handleDeltaModel ) {
		SavePoint currentSavePoint;
    	do {
    		currentSavePoint = _savePoints.removeLast();
    	} while (currentSavePoint != savePoint);
    	
		Integer lastIndex = currentSavePoint.getIndex();
		IDeltaModel deltaModel = getDeltaModel();
		if(handleDeltaModel && deltaModel != null) {
			deltaModel.finishSavePointForRunUnlogged(savePoint.getUuid());
		}
		return lastIndex;
	}

	/**
	 * Compares by identity and always scans the whole deque.
	 */
	private boolean checkIfSavepointExists(SavePoint savePoint) {
		boolean savePointExists = false;
    	Iterator<SavePoint> descendingIterator = _savePoints.descendingIterator();
    	while (descendingIterator.hasNext()) {
    		SavePoint next = descendingIterator.next();
    		if (next == savePoint) {
    			savePointExists = true;
    		}
    	}
		return savePointExists;
	}

	@Override
	public void clearUndoActions() {
		// New lists are assigned rather than the old ones cleared, so lists already handed out
		// keep their contents; savepoints are left untouched.
		_actionList = new ArrayList<>();
		_missingStateActions = new ArrayList<>();
	}
	
	@Override
	public void setSuspended(boolean suspended) {
		_state.setSuspended(suspended);
	}
	
	@Override
	public boolean isSuspended() {
		return _state.isSuspended();
	}
	
	/**
	 * Suspends collection for the scope of the returned closeable, which restores the earlier
	 * flag, so nested use keeps the outer setting.
	 */
	public ISafeAutoCloseable execWithSuspended() {
		boolean oldSuspended = _state.isSuspended();
		_state.setSuspended(true);
		return ()->_state.setSuspended(oldSuspended);
	}
	
	@Override
	public List<MDFUndoableAction> getAndResetAtomicUndoActions(String executionId) {
		if(executionId == null) {
			return Collections.emptyList();
		}
		
		if(_executionId == null) {
			return getSavedAtomicUndoActions(executionId);
		}
		return getCurrentAtomicUndoActions(executionId);
	}
	
	/**
	 * The id must be the running one. An empty main list yields a new empty list without resetting
	 * anything; otherwise the list is handed over, both lists are replaced and all savepoints are
	 * discarded, so missing-state actions are dropped.
	 */
	private List<MDFUndoableAction> getCurrentAtomicUndoActions(String executionId) {
		if (!Objects.equals(executionId, _executionId)) {
			throw new InvalidUndoActionsSavepointException("No valid execution id for getting the last undo actions.");
		}
		if (_actionList.isEmpty()) {
			return new ArrayList<>();
		}
		List<MDFUndoableAction> oldList = 	_actionList;
		_actionList = new ArrayList<>();
		_missingStateActions = new ArrayList<>();
		// reset savepoints
		_savePoints.clear();
		return oldList;
	}

	/**
	 * A wrong id gives an empty list only when nothing is saved and no savepoint is open, and
	 * throws otherwise. A matching id empties the pair, so a second call with the same id takes
	 * the mismatch branch.
	 */
	private List<MDFUndoableAction> getSavedAtomicUndoActions(String executionId) {
		String savedExecutionId = _executionId2AtomicUndoActions.getValue1();
		List<MDFUndoableAction> savedAtomicUndoActions = _executionId2AtomicUndoActions.getValue2();
		if (!Objects.equals(executionId, savedExecutionId)) {
			if (_savePoints.isEmpty() && savedExecutionId == null && savedAtomicUndoActions == null) {
				return Collections.emptyList();
			}
			throw new InvalidUndoActionsSavepointException("No valid execution id for getting the last undo actions.");
		}
		_executionId2AtomicUndoActions.setValue1(null);
		_executionId2AtomicUndoActions.setValue2(null);
		if (savedAtomicUndoActions == null) {
			return Collections.emptyList();
		}
		// reset savepoints
		_savePoints.clear();
		return savedAtomicUndoActions;
	}
	
	@Override
	public int getCollectedUndoActionsCount() {
		return _actionList.size();
	}
	
	@Override
	public boolean canUndo() {
		if(_repository == null) {
			Log.warning("Repository should not be null at this state", new Object[0]);
			return false;
		}
        return _actionList.isEmpty();
    }
	
	@Override
	public boolean canRedo() {
		// Redo uses the same condition as undo.
		return canUndo();
	}
	
	@Override
	public void undo(List<MDFUndoableAction> preActions, List<MDFUndoableAction> undoActionList, List<MDFUndoableAction> triggeredActions) {
		if(canUndo()) {
			internalUndo(preActions, undoActionList, triggeredActions);
		}
	}

	/**
	 * Executes the internal undo.
	 * 
	 * @param preActions
	 *            the pre undo actions
	 * @param undoActionList
	 *            the undo action list
	 * @param triggeredActions
	 *            the triggered actions
	 */
	private void internalUndo(List<MDFUndoableAction> preActions, List<MDFUndoableAction> undoActionList, List<MDFUndoableAction> triggeredActions) {
		// The scopes switch off repository checks and services that would otherwise react to the
		// replayed changes. The UNDOING policy makes enlistUndo drop the actions the undos
		// produce. Triggered, main and pre actions are undone in that order, the reverse of redo.
		try( MDFAutoCloseable s1 = _repository.execWithDisabledStructuredSyncCheck() )
		{
			try( MDFAutoCloseable s2 = _repository.execWithDisabledExtendedMove() )
			{
				try( MDFAutoCloseable s3 = _repository.execWithDisabledSyncContainers() )
				{
					try( MDFAutoCloseable s4 = _repository.execWithChangeDocumentationDisabled() )
					{
						try( MDFAutoCloseable s5 = _repository.execWithAuthorityManagementDisabled() )
						{
							try( MDFAutoCloseable s6 = _repository.execWithDynamicLoadDisabled() )
							{
								try( MDFAutoCloseable s8 = _repository.getMdfScopeHandler().execWithDisabledScope() )
								{
									try (MDFAutoCloseable s7 = _repository.execWithAllowedReadOnlyChange()) {
										try (MDFAutoCloseable s9 = _repository.execWithDisabledCheckingReuseUnitConstraints()) {
											try( UndoPolicyClosable closeable = _undoPolicy.execUndoPolicy(UndoPolicyState.UNDOING) ) {
												try ( MDFAutoCloseable operation = _repository.operation() ) {
													try (MDFAutoCloseable s10 = _repository.execWithLowerBoundViolationCheckDisabled()) {
														try( ISafeAutoCloseable s11 = execWithResetErrorState() ) {
															undo(triggeredActions);
															undo(undoActionList);
															undo(preActions);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException exception) {
			Log.logException("Error during undo. This will probably lead to inconsistencies between delta and mdf model. Reloading the project is necessary.", exception);
			// Once set, this is never cleared except by reset(). Every later runUnlogged returns
			// an error.
			_exceptionDuringUndoRedo = exception;
			throw exception;
		}
	}
	
	/**
	 * Walks the list from the end to the start, so the latest change is undone first; the first
	 * failing action stops the walk and its exception is rethrown after logging.
	 */
	private void undo(List<MDFUndoableAction> undoActionList) {
		if(undoActionList != null) {
			ListIterator<MDFUndoableAction> actionIter = undoActionList.listIterator(undoActionList.size());
			while(actionIter.hasPrevious()) {
				MDFUndoableAction action = actionIter.previous();
				try {
					// actions which do not change the model run in full read-only mode
					try (MDFAutoCloseable s1 = action.isChangingModel()?null:_repository.execWithFullReadOnlyMode()) {
						action.undo();
					}
				}catch(RuntimeException exception) {
					Log.logException(Messages.getString("MDFUndoActionsCollector.UndoError"), exception); //$NON-NLS-1$
					throw exception;
				}
			}
		}
	}
	
	@Override
	public void redo(List<MDFUndoableAction> preActions, List<MDFUndoableAction> redoActionList, List<MDFUndoableAction> triggeredActions) {
		if(canRedo()) {
			internalRedo(preActions, redoActionList, triggeredActions);
		}
	}
	
	/**
	 * The error flag is cleared for good here, unlike the scoped reset used for undo. The scopes
	 * mirror internalUndo but ignore check-in states and locks instead of allowing read-only
	 * changes, and the lists are replayed pre, main, then triggered.
	 */
	private void internalRedo(List<MDFUndoableAction> preActions, List<MDFUndoableAction> redoActionList, List<MDFUndoableAction> triggeredActions) {
		clearErrorState();
		try( MDFAutoCloseable s1 = _repository.execWithDisabledStructuredSyncCheck() )
		{
			try( MDFAutoCloseable s2 = _repository.execWithDisabledExtendedMove() )
			{
				try( MDFAutoCloseable s3 = _repository.execWithDisabledSyncContainers() )
				{
					try (MDFAutoCloseable s7 = _repository.execWithAuthorityManagementDisabled()) {
						try (MDFAutoCloseable s6 = _repository.execWithChangeDocumentationDisabled() ) {
							try (IExecutionWithIgnoreCheckInStatesAndLocks s4 = _repository.execWithIgnoreCheckInStatesAndLocks() ) {
								try (MDFAutoCloseable s5 = _repository.execWithDynamicLoadDisabled() ) {
									try (MDFAutoCloseable s8 = _repository.getMdfScopeHandler().execWithDisabledScope() ) {
										try (MDFAutoCloseable s9 = _repository.execWithDisabledCheckingReuseUnitConstraints()) {
											try( UndoPolicyClosable closeable = _undoPolicy.execUndoPolicy(UndoPolicyState.REDOING) ) {
												try ( MDFAutoCloseable operation = _repository.operation() ) {
													try (MDFAutoCloseable s10 = _repository.execWithLowerBoundViolationCheckDisabled()) {
														redo(preActions);
														redo(redoActionList);
														redo(triggeredActions);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException exception) {
			Log.logException("Error during redo. This will probably lead to inconsistencies between delta and mdf model. Reloading the project is necessary.", exception);
			_exceptionDuringUndoRedo = exception;
			throw exception;
		}
	}
	
	/**
	 * Replays forwards in recorded order and stops at the first failing action, rethrowing it
	 * after logging.
	 */
	private void redo( List<MDFUndoableAction> redoActionList ) {
		if(redoActionList == null) {
			return;
		}
		ListIterator<MDFUndoableAction> actionIter = redoActionList.listIterator();
		while(actionIter.hasNext()) {
			MDFUndoableAction action = actionIter.next();
			try {
				// actions which do not change the model run in full read-only mode
				try (MDFAutoCloseable s1 = action.isChangingModel()?null:_repository.execWithFullReadOnlyMode()) {
					action.redo();
				}
			}catch(RuntimeException exception) {
				Log.logException(Messages.getString("MDFUndoActionsCollector.RedoError"), exception); //$NON-NLS-1$
				throw exception;
			}
		}
	}

	@Override
	public String startExecution() {
		return startExecution(new GNullProgressMonitor());
	}

	@Override
	public String startExecution(GProgressMonitor monitor) {
		// The monitor is not used when starting.
		return internalStartExecuting();
	}
	
	@Override
	public void stopExecution(GProgressMonitor monitor) {
		internalStopExecuting(monitor, false);
	}
	
	@Override
	public void stopExecution() {
		stopExecution(new GNullProgressMonitor());
	}
	
	@Override
	public void executionFailed() {
		_state.setErrorDuringExecute(true);
		internalStopExecuting(new GNullProgressMonitor(), true);
	}
	
	/**
	 * Only the ENABLED state begins a new execution and returns its id. When already executing,
	 * only the nesting count rises and null is returned; in any other state nothing changes and
	 * null is returned.
	 */
	private String internalStartExecuting() {
		if(isEnabled()) {
			_state.resetThrownWarningsSinceLastOperation();
        	clearErrorState();
    		setUndoPolicy(UndoPolicyState.EXECUTING);
    		try {
    			// If the repository refuses to start, the count is reset and the policy goes back
    			// to ENABLED. executionFailed then only sets the error flag, because the collector
    			// is no longer executing, and the exception is rethrown.
    			_repository.operationStarted();
    		}catch( RuntimeException e ) {
    			Log.logException( "Error occured while starting execution. New state of undo collector is error.", e); //$NON-NLS-1$
    			_repository.resetOperationCount(this);
    			setUndoPolicy( UndoPolicyState.ENABLED );
    			//Reset the model change framework state, so that no further undo actions can be collected.
    			executionFailed();
    			throw e;
    		}
			// Count and id are set only after the repository has started, so a failed start leaves
			// neither behind.
			_executingCount++;
			_executionId  = UUIDFactory.createUUID();
			return _executionId;
    	} else {
    		if( isExecuting() ) {
    			_executingCount++;
    		}
    	}
		return null;
	}
	
	/**
	 * Does nothing unless executing. Inner levels only decrement the count; the outermost level
	 * finishes or fails the repository operation, restores ENABLED and saves the collected actions
	 * under the execution id, even when finishing throws.
	 */
	private void internalStopExecuting(GProgressMonitor monitor, boolean executionFailed) {
    	if( isExecuting() ) {
    		try {
    			if(_executingCount == 1) {
	    			try {
	    				_state.resetThrownWarningsSinceLastOperation();
	    				if( executionFailed ) {
	    				    _repository.operationFailed();
	    				}
	    				else {
		    				try {
		    				    _repository.operationFinished( monitor );
		    				}catch( RuntimeException e ) {
		    					Log.logException( "Error occured while stopping execution. New state of undo collector is error.", e); //$NON-NLS-1$
		    					_state.setErrorDuringExecute(true);
	    	    		    	throw e;
		    				}
	    				}
	    			} finally {
	    				setUndoPolicy(UndoPolicyState.ENABLED);
	    				// This has to run while _executionId is still set, so that
	    				// getAndResetAtomicUndoActions takes the current-list path and resets the
	    				// lists.
	    				_executionId2AtomicUndoActions.setValue1(_executionId);
	    				_executionId2AtomicUndoActions.setValue2(getAndResetAtomicUndoActions(_executionId));
		        		_executionId = null;
	    			}
    			}
			} finally {
				// Decremented in every case, including when finishing throws, so nesting stays
				// balanced.
				_executingCount--;
			}
    	}
	}
	
	private void clearErrorState() {
    	_state.setErrorDuringExecute(false);
	}
	
	@Override
	public MDFOutermostPackage getRepository() {
		return _repository;
	}

	/**
	 * Prevents the runnable from being undoable.<br>
	 * Use for security reasons if you run changes which are programatically and not initiated by the user and have no need to be undoable.<br>
	 * The modification is logged and can be handled using {@link PostAction#AUTO}.
	 * 
	 * @see #runForDiagramSynchronization(Runnable)
	 * @see IStatus
	 */
	public <T_Result, T_Exception extends Exception> IResultStatus<T_Result> runUnloggedAuto(ICallable<T_Result, T_Exception> callable) {
		// Shortcut for runUnlogged with PostAction.AUTO.
		return runUnlogged(callable, PostAction.AUTO);
	}
	
	/**
	 * Prevents the runnable from being undoable.<br>
	 * Use for security reasons if you run changes which are programatically and not initiated by the user and have no need to be undoable.<br>
	 * The modification is logged and can be handled using {@link PostAction#AUTO}.
	 * 
	 * @see #runForDiagramSynchronization(Runnable)
	 * @see IStatus
	 */
	@Override
	public <T_Result, T_Exception extends Exception> IResultStatus<T_Result> runUnlogged(ICallable<T_Result, T_Exception> callable, PostAction postAction) {
		// The checks come before any state is changed: a null post action throws, and a recorded
		// undo or redo failure makes every call return an error status.
		if (postAction == null) {
			throw new IllegalArgumentException(POST_ACTION_NULL_MESSAGE);
		}
		if (_exceptionDuringUndoRedo != null) {
			return ResultStatus.createError("A previous undo failed. Model reload is necessary");
		}
		clearErrorState();
		Thread oldHoldingThread = null;
		// The same thread may re-enter, and the previous holder is remembered for restoring.
		// Another thread gets an IllegalRunUnlogedStateException, which the catch below turns into
		// an error status.
		try {
			synchronized(_syncLockHoldingThread) {
				if(_currentHoldingThread != null && _currentHoldingThread != Thread.currentThread()) {
					Log.errorMessage( "MDFUndoActionsCollector.runUnlogged is currently running. A dead lock may happen . Holding Thread: " + _currentHoldingThread.getName() + " Current Thread:" + Thread.currentThread().getName(), new Object[0]);
					Log.dumpThreads();
					throw new IllegalRunUnlogedStateException("MDFUndoActionsCollector.runUnlogged is currently running. A dead lock might happen" );
				}
				oldHoldingThread = _currentHoldingThread;
				_currentHoldingThread = Thread.currentThread();
			}
			// Marks the change as possibly out of timeline for the whole call; the old value is
			// restored in the finally block.
			boolean oldOutOfTimeline = _state.isProbablyOutOfTimelineChange();
			_state.setProbablyOutOfTimelineChange(true);
			try {
				if(_repository == null){
					return ResultStatus.createError("repository is null");
				}
				try ( MDFAutoCloseable operation = _repository.operation() ) {
					// Inside a running execution the callable shares its lists and savepoint
					// stack, and no triggered actions are handed to an operation here.
					if(getUndoPolicy().equals(UndoPolicyState.EXECUTING)) {
						//Already executing
						return internalRunUnlogged(callable);
					} else {
						DISyncTriggeredCause oldDiSyncTriggerCause = _diSyncTrigger;
						// While the history is undoing or redoing, the direction is recorded so
						// that getOperationToAddTriggeredActions and isOutOfTimelineOperation pick
						// the matching operation.
						if(getUndoPolicy().equals(UndoPolicyState.REDOING) || getUndoPolicy().equals(UndoPolicyState.UNDOING)) {
							if(_state.isProbablyOutOfTimelineChange()) {
								if(getUndoPolicy()==UndoPolicyState.REDOING)
									_diSyncTrigger = DISyncTriggeredCause.REDO_DI_SYNC;
								else if(getUndoPolicy()==UndoPolicyState.UNDOING)
									_diSyncTrigger = DISyncTriggeredCause.UNDO_DI_SYNC;
							} else {
								return null;
							}
						}
						// Otherwise a nested execution of its own is opened under a fresh id, with
						// the policy switched to EXECUTING for the callable.
						_executingCount++;
						_executionId = UUIDFactory.createUUID();
						UndoPolicyState oldState = _undoPolicy.getUndoPolicy();
						try( UndoPolicyClosable closeable = _undoPolicy.execUndoPolicy(UndoPolicyState.EXECUTING) ) {
							IResultStatus<T_Result> result = internalRunUnlogged(callable);
							// When the policy was DISABLED before, the collected actions are not
							// handed to any operation. Otherwise AUTO resolves to
							// TO_LAST_OPERATION here, because currentExecuting is passed as false.
							if(!oldState.equals(UndoPolicyState.DISABLED)) {
								addTriggeredActionsToNextOperation(postAction, false, _executionId);
							}
							return result;
						} finally {
							// Count, id and direction are restored even when the callable or the
							// hand-over throws.
							_executingCount--;
							_executionId = null;
							_diSyncTrigger = oldDiSyncTriggerCause;
						}
					}
				}
			} finally {
				_state.setProbablyOutOfTimelineChange(oldOutOfTimeline);
			}
		} catch (Exception e) {
			// Every exception, including the concurrent-thread check, is logged and returned as an
			// error status instead of being thrown.
			Log.logException( "Failed to execute transactional model change within undo collector", e); //$NON-NLS-1$
			return ResultStatus.createError(e);
		} finally {
			synchronized(_syncLockHoldingThread) {
				// The holder is restored only if this thread holds it, so a refused second thread
				// does not clear the real holder.
				if(_currentHoldingThread == Thread.currentThread()) {
					_currentHoldingThread = oldHoldingThread;
				}
			}
			// The restart happens after this run gives up the holding thread, because an undo inside
			// this call may have failed.
			if (_exceptionDuringUndoRedo != null) {
				handleErrorDuringUndo();
			}
		}
	}
	
	/**
	 * A savepoint is opened, the callable runs, and the delta model is validated against the
	 * savepoint's UUID before the savepoint is closed. Any exception, including a failed
	 * validation, rolls back to the savepoint and yields an error status.
	 */
	private <T_Result, T_Exception extends Exception> IResultStatus<T_Result> internalRunUnlogged(ICallable<T_Result, T_Exception> callable) throws T_Exception {
		SavePoint savePoint = addSavePoint();
		try {
			T_Result result = callable.call();
			validateDelta(savePoint.getUuid());
			removeLastSavePoint(savePoint);
			// An IStatus result keeps its severity: ERROR, CANCEL and WARNING map to the same
			// kinds of result status. INFO, OK and non-status results are reported as OK.
			if (result instanceof IStatus) {
				IStatus resultStatus = (IStatus) result;
		    	int severity = resultStatus.getSeverity();
				if(IStatus.ERROR==severity) {
		    		return ResultStatus.createError(result, resultStatus.getMessage(), resultStatus.getException());
		    	}
				else if(IStatus.CANCEL==severity) {
		    		return ResultStatus.createCancel(result);
		    	}
		    	else if(IStatus.WARNING==severity) {
					return ResultStatus.createWarning(result);
		    	}
			}
			return ResultStatus.createOK(result);
		}catch ( Exception t ) {
			Log.logException( Messages.getString( "MDFUndoActionsCollector.runUnlogged.error" ), t ); //$NON-NLS-1$
			undoUntilLastSavePoint(savePoint);
			return ResultStatus.createError(Messages.getString( "MDFUndoActionsCollector.runUnlogged.error" ), t); //$NON-NLS-1$
		}
	}
	
	/**
	 * Turns a failed delta validation into a RuntimeException, so internalRunUnlogged's catch
	 * rolls back to the savepoint.
	 */
	private void validateDelta(String operationId) {
		IDeltaModel deltaModel = getDeltaModel();
		if(deltaModel != null) {
			IStatus validate = deltaModel.validate(operationId);
			if(!validate.isOK()) {
				throw new RuntimeException( validate.getMessage());
			}
		}
	}

	/**
	 * Gets the workbench restarter service only for this call and asks it to restart with the
	 * attached repository.
	 */
	private void handleErrorDuringUndo() {
		try( IShortTermedServiceUse<IWorkbenchRestarter> serviceUse = new MandatoryOSGiServiceUse(MDFUndoActionsCollector.class, IWorkbenchRestarter.class) ) {
			IWorkbenchRestarter workbenchRestarter = serviceUse.getService();
			workbenchRestarter.restart( Collections.singletonList(_repository) );
		}
	}
	
	/**
	 * Shortcut for runUnlogged with PostAction.AUTO.
	 */
	public IStatus runUnloggedAuto(final Runnable runnable) {
		return runUnlogged(runnable, PostAction.AUTO);
	}

	public IStatus runUnlogged(final Runnable runnable, PostAction postAction) {
		// The runnable is wrapped as a callable returning OK_STATUS, so on success the result
		// status is OK.
		return runUnlogged(() -> {
			runnable.run();
			return Status.OK_STATUS;
		}, postAction);
	}
	
	@Override
	public void flushUpdateEvents() {
		// Events are flushed only during an execution; in every other state the call does nothing.
		if(getUndoPolicy().equals(UndoPolicyState.EXECUTING)) {
			_repository.flushEvents(new GNullProgressMonitor());
		}
	}
	
	@Override
	public <T_Result, T_Exception extends Exception> T_Result undoing(GProgressMonitor monitor, ICallable<T_Result, T_Exception> undoCallable) throws T_Exception {
		try (UndoPolicyClosable closeable = _undoPolicy.execUndoPolicy(UndoPolicyState.UNDOING) ) {
			try (MDFAutoCloseable operation = _repository.operation()) {
				undoOutOfTimelineTriggeredActions();
				return undoCallable.call();
			}
		}
	}
	
	@Override
	public <T_Result, T_Exception extends Exception> T_Result redoing(GProgressMonitor monitor, ICallable<T_Result, T_Exception> redoCallable) throws T_Exception {
		try (UndoPolicyClosable closeable = _undoPolicy.execUndoPolicy(UndoPolicyState.REDOING) ) {
			try (MDFAutoCloseable operation = _repository.operation()) {
				undoOutOfTimelineTriggeredActions();
				return redoCallable.call();
			}
		}
	}
	
	/**
	 * Acts only when the history is an IOutOfTimelineOperationHistory and the repository has an
	 * undo manager; an ExecutionException is logged and rethrown unchecked.
	 */
	private void undoOutOfTimelineTriggeredActions() {
		if(_operationHistory instanceof IOutOfTimelineOperationHistory) {
			IUndoContext undoContext = _repository.getUndoManager();
			if( undoContext == null ) return;
			try {
				((IOutOfTimelineOperationHistory)_operationHistory).undoOutOfTimelineTriggeredActionsOfCurrentOperation(undoContext);
			} catch (ExecutionException e) {
				Log.logException("Error while undoing out of timeline actions of previous operation", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the runnable unlogged with {@link PostAction#AUTO}. Does nothing while the database is in backup or restore.
	 * 
	 * @param runnable
	 *            the runnable to be run
	 */
	public IStatus runForDiagramSynchronization(final Runnable runnable) {
		// During backup or restore nothing runs and OK is returned.
		if(_repository.getDB().isInBackupOrRestore()) {
			Log.warning("runForDiagramSynchronization called during backup-restore! Return without doing anything here!", new Object[0]);
			return Status.OK_STATUS;
		}
		return runUnlogged(runnable, PostAction.AUTO);
	}
	
	/**
	 * Prevents the runnable from being undoable.<br>
	 * The runnable is wrapped in a {@link RunUnloggedWithPostLockWrapper} and run with {@link PostAction#AUTO}.
	 * 
	 * @param runnable
	 *            the runnable to be run
	 * 
	 * @see #runForDiagramSynchronization(Runnable)
	 * @see IStatus
	 */
	public IStatus runUnloggedWithAutoLock(Runnable runnable) {
		// The runnable is wrapped together with the repository and this collector, and run
		// unlogged with PostAction.AUTO.
		Runnable runnableWrapper = new RunUnloggedWithPostLockWrapper(_repository, this, runnable);
		return runUnlogged(runnableWrapper, PostAction.AUTO);
	}
	  
	/**
	 * A null post action leaves the actions collected. AUTO becomes TO_NEXT_OPERATION while
	 * executing and TO_LAST_OPERATION otherwise. The actions are taken out with
	 * getAndResetAtomicUndoActions before the switch, so post actions other than the two handled
	 * ones only take them out without attaching them.
	 */
	private void addTriggeredActionsToNextOperation(PostAction postAction, boolean currentExecuting, String executionId) {
		PostAction currentPostAction = postAction;
		if(currentPostAction == null) {
			return;
		}
		if(currentPostAction == PostAction.AUTO) {
			currentPostAction = currentExecuting ? PostAction.TO_NEXT_OPERATION:PostAction.TO_LAST_OPERATION;
		}
		List<MDFUndoableAction> undoActions = getAndResetAtomicUndoActions(executionId);
		switch (currentPostAction) {
			case TO_NEXT_OPERATION:
				// The actions go to the pending operation only if it is an
				// ITriggeredActionContainer and there is something to add.
				if(!undoActions.isEmpty() && _currentOperationToExecute instanceof ITriggeredActionContainer) {
					((ITriggeredActionContainer)_currentOperationToExecute).addTriggeredActions(this, undoActions, _state.isProbablyOutOfTimelineChange());
				}
				break;
			case TO_LAST_OPERATION:
				if(!undoActions.isEmpty()) {
					IUndoableOperation operationToAddTriggeredActions = getOperationToAddTriggeredActions();
					if(operationToAddTriggeredActions != null) {
						boolean outOfTimeline = isOutOfTimelineOperation(operationToAddTriggeredActions);
						ITriggeredActionContainer operation = (ITriggeredActionContainer)operationToAddTriggeredActions;
						// The actions are flagged out of timeline only when both the collector
						// state and the history position say so.
						operation.addTriggeredActions(this, undoActions, _state.isProbablyOutOfTimelineChange() && outOfTimeline );
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * NONE: true when the history holds a redo operation for this context. UNDO_DI_SYNC: always
	 * true. REDO_DI_SYNC: true when the history reports a next redo operation after the chosen
	 * one.
	 */
	private boolean isOutOfTimelineOperation(IUndoableOperation operationToAddTriggeredActions) {
		boolean outOfTimeline = false;
		switch (_diSyncTrigger) {
			case NONE:
				outOfTimeline=_operationHistory.getRedoOperation(this)!=null;
				break;
			case UNDO_DI_SYNC:
				outOfTimeline = true;
				break;
			case REDO_DI_SYNC:
				outOfTimeline = ((IOutOfTimelineOperationHistory) _operationHistory).getNextRedoOperationForOperation(operationToAddTriggeredActions, this) != null;
				break;
		}
		return outOfTimeline;
	}

	/**
	 * NONE takes the top undo operation; UNDO_DI_SYNC takes the one before it; REDO_DI_SYNC takes
	 * the top redo operation. A null or non-container result is replaced by a dummy operation
	 * added to the history, which relies on the history being an IOutOfTimelineOperationHistory.
	 */
	private IUndoableOperation getOperationToAddTriggeredActions() {
		IUndoableOperation operationToAddTriggeredActions = null;
		switch (_diSyncTrigger) {
		case NONE:
			operationToAddTriggeredActions = _operationHistory.getUndoOperation(this);
			break;
		case UNDO_DI_SYNC:
			operationToAddTriggeredActions = ((IOutOfTimelineOperationHistory)_operationHistory).getPreviousUndoOperationForOperation(_operationHistory.getUndoOperation(this),this);
			break;
		case REDO_DI_SYNC:
			operationToAddTriggeredActions = _operationHistory.getRedoOperation(this);
			break;
		}
		if(!(operationToAddTriggeredActions instanceof ITriggeredActionContainer)){
			operationToAddTriggeredActions = ((IOutOfTimelineOperationHistory) _operationHistory).addDummyOperation(this);
		}
		return operationToAddTriggeredActions;
	}
	
	@Override
	public boolean isExecuting() {
		if(getUndoPolicy() == UndoPolicyState.EXECUTING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only ENABLED allows internalStartExecuting to begin a new execution.
	 */
	private boolean isEnabled() {
		if(getUndoPolicy() == UndoPolicyState.ENABLED) {
			return true;
		}
		return false;
	}
	
	/**
	 * DISABLED, like EXECUTING, is a state in which addSavePoint is allowed.
	 */
	private boolean isDisabled() {
		if(getUndoPolicy() == UndoPolicyState.DISABLED) {
			return true;
		}
		return false;
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		if(String.class.equals(adapter)){
			return getClass().getName();
		}
		return null;
	}
	
	@Override
	public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		return Status.OK_STATUS;
	}
	

	@Override
	public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
		if(!repositories.contains(_repository)) {
			return Status.OK_STATUS;
		}
		_currentOperationToExecute = operation;
		return Status.OK_STATUS;
	}
	
	@Override
	public boolean isRedoing() {
		if(getUndoPolicy() == UndoPolicyState.REDOING) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isUndoing(){
		if(getUndoPolicy() == UndoPolicyState.UNDOING) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean hasOperationsAfterSavepoint() {
		SavePoint last = _savePoints.peekLast();
		if (last != null) {
			if ((_actionList.size()) > last.getIndex()) {
				return true;
			}
			
			return false;	
		}
		
		// no savepoint at all
		return false;
	}
	
	@Override
	public void removeLastSavePoint(SavePoint savePoint) {
		boolean savePointExists = checkIfSavepointExists( savePoint );
		if (!savePointExists) {
			throw new InvalidUndoActionsSavepointException("Error removing not existing savepoint.");
		}
		SavePoint peekLast = _savePoints.peekLast();
		if (peekLast != savePoint) {
			Log.warning("The requested savepoint to undo is not the last on the stack.", new Object[0]);
		}
		
		removeSavepoint(savePoint, true);
	}
	
	@Override
	public boolean isProbablyOutOfTimelineChange() {
		// Reports the flag that runUnlogged sets for the duration of its callable.
		return _state.isProbablyOutOfTimelineChange();
	}
	
	@Override
	public Exception getExceptionDuringUndoRedo() {
		return _exceptionDuringUndoRedo;
	}
	
	public boolean isShadowObject() {
		return _state.isShadow();
	}
	
	public void setShadowObject(boolean shadow) {
		_state.setShadow(shadow);
	}
	
	/**
	 * Because the class implements Cloneable, super.clone does not throw here. Fields not replaced
	 * below, such as the repository, the history listener (whose code reads the original
	 * collector's fields), the lock object and the flush-listener collection, are shared with the
	 * original.
	 */
	public IShadowableObject createShadow(TimeSliceMode timeSliceMode) {
		try {
			// super.clone is shallow. The lists, the deque, the state, the undo policy and the saved
			// execution id pair are copied so that the shadow and the original do not share mutable
			// state. The action objects themselves are still shared.
			MDFUndoActionsCollector clone = (MDFUndoActionsCollector)super.clone();
			clone._undoPolicy = new UndoPolicy(clone, _undoPolicy);
			clone._executionId2AtomicUndoActions = new Pair<>(_executionId2AtomicUndoActions.getValue1(), _executionId2AtomicUndoActions.getValue2());
			clone._savePoints = ((ArrayDeque<SavePoint>)_savePoints).clone();
			clone._actionList = (List<MDFUndoableAction>)((ArrayList)_actionList).clone();
			clone._missingStateActions = (List<MDFUndoableAction>)((ArrayList)_missingStateActions).clone();
			clone._state = new MDFUndoActionsCollectorState(_state);
			clone._childUndoContexts = (List<IUndoContext>)((ArrayList)_childUndoContexts).clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new MDFRuntimeException(e);
		}
	}
	
	/**
	 * The time-slice lock and commit callbacks do nothing for this collector.
	 */
	public void aquireTimeSliceReadLock() {
	}
	
	public void releaseTimeSliceReadLock() {
	}
	
	public void lockForTimeSliceCommit() {
	}
	
	public void releaseTimeSliceCommitLock() {
	}
	
	public void commit(IShadowableObject shadowArtifact) {
	}
	
	private UndoPolicyState getUndoPolicy() {
		return _undoPolicy.getUndoPolicy();
	}
	
	private void setUndoPolicy(UndoPolicyState undoPolicy) {
		_undoPolicy.setUndoPolicy(undoPolicy);
	}
	
	/**
	 * Starts an execution and returns a closeable that stops it, for use in try-with-resources;
	 * the execution id is not returned.
	 */
	public MDFAutoCloseable execute() {
		startExecution();
		return ()-> stopExecution();
	}
	
	@Override
	public String getLabel() {
		return getClass().getSimpleName();
	}
	
	@Override
	public boolean matches(IUndoContext context) {
		if(_childUndoContexts.contains(context)) {
			return true;
		}
		
		if(this == context) {
			return true;
		}
		return false;
	}
	
	/**
	 * Duplicates are kept, and each removeMatch removes one occurrence.
	 */
	public void addMatch(IUndoContext context) {
		_childUndoContexts.add(context);
	}
	
	public void removeMatch(IUndoContext context) {
		_childUndoContexts.remove(context);
	}

	@Override
	public String getContextId() {
		if ( _contextId == null && _repository != null && _repository.getDB() != null && _repository.getDB().getContext() != null ) {
			_contextId = _repository.getDB().getContext().getId();
		}
		return _contextId;
	}
	
	@Override
	public void notifyFlushUndo() {
		// Iterates over a copy, so a listener may remove itself while listeners are being
		// notified.
		for(Runnable listener : _flushUndoListeners.toArray(new Runnable[0])) {
			listener.run();
		}
	}
	
	public IListenerRegistration addFlushUndoListener(Runnable listener) {
		// The returned registration removes this listener again; a listener added twice needs two
		// removals.
		_flushUndoListeners.add(listener);
		return () -> _flushUndoListeners.remove(listener);
	}
	
	/**
	 * Resets the collector.
	 * 
	 * Detaches the attached repository.
	 */
	public void reset( ) {
    	// Collected state is cleared before setRepository(null), so with the count already zero no
    	// count warning is logged; setRepository then resets and unhooks the old repository. The
    	// state and policy objects are replaced only after that.
    	_actionList.clear();
    	_childUndoContexts.clear();
    	_currentHoldingThread = null;
    	_currentOperationToExecute = null;
    	_diSyncTrigger = DISyncTriggeredCause.NONE;
    	_exceptionDuringUndoRedo = null;
    	_executingCount = 0;
    	_executionId2AtomicUndoActions = new Pair<>();
    	_executionId = null;
    	_missingStateActions.clear();
    	
    	setRepository(null);
    	
    	_savePoints.clear();
    	_state = new MDFUndoActionsCollectorState();
    	_undoPolicy = new UndoPolicy(this);
	}
	
	@Override
	public String toString(){
		String contextId = getContextId();
		if(contextId == null) {
			contextId = "unknown"; //$NON-NLS-1$
		}
		return "_currentContext="+contextId; //$NON-NLS-1$
	}
}
