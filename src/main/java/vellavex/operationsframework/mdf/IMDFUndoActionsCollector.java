package vellavex.operationsframework.mdf;

import vellavex.utilities.concurrent.ICallable;

import com.itiv.generalStore.utilities.GProgressMonitor;

import java.util.List;

import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.status.nodsl.base.IResultStatus;

/**
 * Collector of MDF undo actions.
 */
public interface IMDFUndoActionsCollector extends MDFUndoManager, IOperationApprover2, Cloneable {

	/**
	 * Where the operation created by an unlogged run is placed afterwards.
	 */
	public static enum PostAction {
		/**
		 * Relative to the next operation
		 */
		TO_NEXT_OPERATION,

		/**
		 * Relative to the last operation
		 */
		TO_LAST_OPERATION,

		/**
		 * Decided depending on the operation mode
		 */
		AUTO
	}
	
	/**
	 * Marks a position in the collected undo actions.
	 */
	public static class SavePoint {
	
		/**
		 * Action index marks how many actions existed when the point was taken; the missing-state
		 * index defaults to 0.
		 */
		private int _actionIndex, _missingStateIndex;
		private String _uuid;
	
		/**
		 * Ctor
		 * 
		 * @param actionIndex
		 * @param uuid
		 */
		public SavePoint(final int actionIndex, final String uuid) {
			_actionIndex = actionIndex;
			_uuid = uuid;
			_missingStateIndex = 0;
		}

		/**
		 * Use this form when a missing-state position must be restored together with the action
		 * position.
		 */
		public SavePoint(final int actionIndex, final int missingStateIndex, final String uuid) {
			_actionIndex = actionIndex;
			_uuid = uuid;
			_missingStateIndex = missingStateIndex;
			
		}

		/** gets the index */
		public int getIndex() {
			return _actionIndex;
		} 
		
		/** gets the uuid */
		public String getUuid() {
			return _uuid;
		}

		public int getMissingStateIndex() {
			return _missingStateIndex;
		}
	}
	
	/**
	 * Set current repository.
	 * 
	 * @param repository
	 */
	public void setRepository(final MDFOutermostPackage repository);
	
	/**
	 * Add the save point.
	 * 
	 * @return the new {@link SavePoint} representing the saved state
	 */
	public SavePoint addSavePoint();
	
	/**
	 * Removes the given save point from the list of save points. May only be
	 * called with the save point, which was recently allocated but not used for
	 * any undo.
	 * 
	 * @param savePoint
	 *            the last save point.
	 */
	void removeLastSavePoint(SavePoint savePoint);
	
	
	/**
	 * Undo all undo actions up to the saved state defined by the savePoint. The
	 * savePoint will be invalidated.
	 * 
	 * @param savePoint
	 *            {@link SavePoint}
	 */
	public void undoUntilLastSavePoint(SavePoint savePoint);
	
	
	
	/**
	 * Checks if saved state defined by the savePoint is still valid.
	 * 
	 * @param savePoint
	 *            {@link SavePoint}
	 */
	public boolean isSavePointValid(SavePoint savePoint);

	/**
	 * Clear the undo stack.
	 */
	public void clearUndoActions();
	
	/**
	 * Suspend the processing of the undo action events temporarily.
	 * 
	 * @param suspend
	 */
	public void setSuspended(boolean suspend);
	
	
	/**
	 * Check if the processing of the undo action events is suspended.
	 * 
	 * @return true if the processing of the undo action events is suspended.
	 */
	public boolean isSuspended();
	
	
	/**
	 * Set the "suspended" flag and create a wrapper of the setting. The flag is
	 * reset to the previous flag when the wrapper is closed. Call this method like:
	 * 
	 * <pre>
	 * try (AutoCloseable withSuspended = undo.execWithSuspended()) {
	 *   .....
	 * }
	 * catch (Exception ex) {
	 *   .....
	 * }
	 * </pre>
	 * 
	 * @return a wrapper which resets setSuspended when it is closed
	 */
	public AutoCloseable execWithSuspended();
	
	/**
	 * Get all mdf actions from the atomic action with the uuid and reset them
	 * @param uuid uuid
	 */
	public List<MDFUndoableAction> getAndResetAtomicUndoActions(String uuid);
	
	/**
	 * Get number of undo/redo actions currently held by the undo manager.
	 * 
	 * @return Undo/redo action count.
	 */
	public int getCollectedUndoActionsCount();

    /**
     * @return <code>true</code> if there is at least one undo action
     */
    public boolean canUndo();

    /**
     * @return <code>true</code> if there are actions available to redo
     */
    public boolean canRedo();

	/**
	 * Undo the given MDFUndoableActions but do not remove them.
	 */
	public void undo(final List<MDFUndoableAction> undoActions_Pre, final List<MDFUndoableAction> undoActions,
	                    final List<MDFUndoableAction> undoActions_Post);

	/**
	 * Redo the given MDFUndoableActions but do not remove them.
	 */
	public void redo(final List<MDFUndoableAction> undoActions_Pre, final List<MDFUndoableAction> undoActions,
	                    final List<MDFUndoableAction> undoActions_Post);
	

	/**
	 * @return contextId
	 */
	public String startExecution();

	/**
	 * @return contextId
	 */
	public String startExecution(GProgressMonitor progressMonitor);
	

	/**
	 * Ends an execution begun by startExecution; calls should be paired.
	 */
	public void stopExecution(GProgressMonitor progressMonitor);
	
	public void stopExecution();

	/**
	 * Marks the current execution as failed.
	 */
	public void executionFailed();

	/**
	 * @return repository
	 */
	public MDFOutermostPackage getRepository();
	
	/**
	 * Run the callable without undo log; postAction decides whether the recorded actions are attached
	 * to the next or the last operation.
	 */
	public <T_Result, T_Exception extends Exception> IResultStatus<T_Result> runUnlogged(final ICallable<T_Result,T_Exception> callable, PostAction postAction);

	/**
	 * Sends pending update events collected during the current execution.
	 */
	public void flushUpdateEvents();
	
	/**
	 * Executes the callable in undoing context in a modeling transaction
	 * and returns the result of the callable.
	 *
	 * @param monitor - Indicates the need of notification about changes
	 *                  in the current operation status.
	 * @param callable - operation to execute
	 *
	 * @return result of callable execution
	 */
	public <T_Result, T_Exception extends Exception> T_Result undoing(GProgressMonitor monitor, ICallable<T_Result, T_Exception> callable) throws T_Exception;
	
	/**
	 * Executes the callable in redoing context in a modeling transaction
	 * and returns the result of the callable.
	 *
	 * @param monitor - Indicates the need of notification about changes
	 *                  in the current operation status.
	 * @param callable - operation to execute
	 *
	 * @return result of callable execution
	 */
	public <T_Result, T_Exception extends Exception> T_Result redoing(GProgressMonitor monitor, ICallable<T_Result, T_Exception> callable) throws T_Exception;
	
	/**
	 * Raw Class type is kept to match the platform adapter signature.
	 */
	public Object getAdapter(Class adapter);
	
	@Override
	public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info);
	@Override
	public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info);
	/**
	 * Counterpart to the undoing and redoing hooks, used while an operation first executes.
	 */
	public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory history, IAdaptable info);

	/**
	 * True when actions were added after the latest save point.
	 */
	public boolean hasOperationsAfterSavepoint();

	/**
	 * @return true while an operation is executed
	 */
	public boolean isExecuting();

	/**
	 * @return true while an operation is undone
	 */
	public boolean isUndoing();

	/**
	 * @return true while an operation is redone
	 */
	public boolean isRedoing();

	/**
	 * @return the exception thrown by the last undo or redo, or null
	 */
	public Exception getExceptionDuringUndoRedo();

	/**
	 * @return true if the current change is probably out of the timeline
	 */
	public boolean isProbablyOutOfTimelineChange();

	/**
	 * @return the id of the context of the repository
	 */
	public String getContextId();
}
