/*
 * Undo-actions collector that, while its repository has an active time slice, forwards each call
 * to a shadow collector obtained from the repository instead of handling it itself. Methods that
 * record actions, set save points, undo, redo or start and stop executions use the ensuring
 * lookup, which asks the repository to provide the shadow. Plain state queries, plus
 * getAndResetAtomicUndoActions and flushUpdateEvents, use the non-ensuring lookup. When that
 * lookup yields no shadow, they act on this collector's own inherited state. A collector marked as
 * a shadow never redirects, so calls forwarded to it are handled by the superclass. Instances come
 * from the static factory because the constructor is protected.
 */
package vellavex.operationsframework.mdf;

import vellavex.utilities.concurrent.ICallable;

import com.itiv.generalStore.utilities.GNullProgressMonitor;
import com.itiv.generalStore.utilities.GProgressMonitor;

import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
 * Every override has the same shape: look up the shadow and delegate to it, or fall back to the
 * superclass when the lookup returns null.
 */
public class TimeSliceSensitiveMDFUndoActionsCollector extends MDFUndoActionsCollector {
	
	protected TimeSliceSensitiveMDFUndoActionsCollector() {
		super();
	}
	
	@Override
	public void enlistUndo(MDFUndoableAction undoAction) {
		// Recording uses the ensuring lookup, so during a time slice the action goes to the
		// shadow's list and this collector's list is left unchanged.
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.enlistUndo(undoAction);
		} else {
			super.enlistUndo(undoAction);
		}
	}
	
	@Override
	public SavePoint addSavePoint() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.addSavePoint();
		} else {
			return super.addSavePoint();
		}
	}
	
	@Override
	public void undoUntilLastSavePoint(SavePoint lastKnownSavePoint) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.undoUntilLastSavePoint(lastKnownSavePoint);
		} else {
			super.undoUntilLastSavePoint(lastKnownSavePoint);
		}
	}
	
	@Override
	public void undo(List<MDFUndoableAction> preActions,
			List<MDFUndoableAction> undoActionList,
			List<MDFUndoableAction> triggeredActions) {
		
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.undo(preActions, undoActionList, triggeredActions);
		} else {
			super.undo(preActions, undoActionList, triggeredActions);
		}
		
		
	}
	
	@Override
	public boolean isSavePointValid(SavePoint savePoint) {
		// Checking a save point does not ask for a shadow; with none present, the save point is
		// checked against this collector's own list.
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isSavePointValid(savePoint);
		} else {
			return super.isSavePointValid(savePoint);
		}
		
	}
	
	@Override
	public void clearUndoActions() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.clearUndoActions();
		} else {
			super.clearUndoActions();
		}
	}
	

	@Override
	public void setSuspended(boolean suspended) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.setSuspended(suspended);
		} else {
			super.setSuspended(suspended);
		}
	}
	
	@Override
	public boolean isSuspended() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isSuspended();
		} else {
			return super.isSuspended();
		}
	}
	@Override
	public List<MDFUndoableAction> getAndResetAtomicUndoActions(String executionID) {
		// This call resets atomic actions but uses the non-ensuring lookup, so without an existing
		// shadow the reset happens in this collector.
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.getAndResetAtomicUndoActions(executionID);
		} else {
			return super.getAndResetAtomicUndoActions(executionID);
		}
	}
	@Override
	public int getCollectedUndoActionsCount() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.getCollectedUndoActionsCount();
		} else {
			return super.getCollectedUndoActionsCount();
		}
	}
	@Override
	public boolean canUndo() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.canUndo();
		} else {
			return super.canUndo();
		}
	}
	
	@Override
	public boolean canRedo() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.canRedo();
		} else {
			return super.canRedo();
		}
	}
	
	@Override
	public void redo(List<MDFUndoableAction> preActions,
			List<MDFUndoableAction> redoActionList,
			List<MDFUndoableAction> triggeredActions) {
		
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.redo(preActions, redoActionList, triggeredActions);
		} else {
			super.redo(preActions, redoActionList, triggeredActions);
		}
	}
	
	@Override
	public void stopExecution(final GProgressMonitor monitor) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.stopExecution(monitor);
		} else {
			super.stopExecution(monitor);
		}	
	}
	
	@Override
	public void stopExecution() {
		// Delegating to the monitor overload means the shadow lookup and redirection happen in
		// only one place for stopping.
		stopExecution(new GNullProgressMonitor());
	}
	
	@Override
	public String startExecution() {
		// Like stopExecution(), this routes through the monitor overload so the redirection logic
		// is not duplicated.
		return startExecution(new GNullProgressMonitor());
	}
	
	@Override
	public String startExecution(GProgressMonitor monitor) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.startExecution(monitor);
		} else {
			return super.startExecution(monitor);
		}	
	}
	
	@Override
	public MDFOutermostPackage getRepository() {
		// Without a shadow this returns the inherited repository, which is also the object
		// consulted for the time slice.
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.getRepository();
		} else {
			return super.getRepository();
		}	
	}
	
	@Override
	public <T_Result, T_Exception extends Exception> IResultStatus<T_Result> runUnlogged(
			ICallable<T_Result, T_Exception> call,
			PostAction postAction) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.runUnlogged(call,postAction);
		} else {
			return super.runUnlogged(call,postAction);
		}	
	}
	
	@Override
	public void flushUpdateEvents() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.flushUpdateEvents();
		} else {
			super.flushUpdateEvents();
		}	
	}
	
	@Override
	public <T_Result, T_Exception extends Exception> T_Result undoing(
			GProgressMonitor monitor,
			ICallable<T_Result, T_Exception> undoCallable) throws T_Exception {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.undoing(monitor,undoCallable);
		} else {
			return super.undoing(monitor,undoCallable);
		}	
	}
	
	@Override
	public <T_Result, T_Exception extends Exception> T_Result redoing(
			GProgressMonitor monitor,
			ICallable<T_Result, T_Exception> redoCallable) throws T_Exception {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.redoing(monitor,redoCallable);
		} else {
			return super.redoing(monitor,redoCallable);
		}	
	}
	
	@Override
	public boolean isExecuting() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isExecuting();
		} else {
			return super.isExecuting();
		}	
	}
	
	@Override
	public IStatus proceedExecuting(IUndoableOperation operation,IOperationHistory history,IAdaptable info) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.proceedExecuting(operation,history,info);
		} else {
			return super.proceedExecuting(operation,history,info);
		}	
	}
	
	@Override
	public boolean isRedoing() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isRedoing();
		} else {
			return super.isRedoing();
		}	
	}
	
	@Override
	public boolean isUndoing() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isUndoing();
		} else {
			return super.isUndoing();
		}	
	}
	
	@Override
	public boolean hasOperationsAfterSavepoint() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.hasOperationsAfterSavepoint();
		} else {
			return super.hasOperationsAfterSavepoint();
		}	
	}
	
	@Override
	public void removeLastSavePoint(SavePoint lastSavePointFromInvokingSite) {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			shadowOrOriginal.removeLastSavePoint(lastSavePointFromInvokingSite);
		} else {
			super.removeLastSavePoint(lastSavePointFromInvokingSite);
		}	
	}
	
	@Override
	public Exception getExceptionDuringUndoRedo() {
		// This only reads a value but uses the ensuring lookup, so asking for the exception during
		// a time slice passes true to the repository.
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.getExceptionDuringUndoRedo();
		} else {
			return super.getExceptionDuringUndoRedo();
		}	
	}
	
	@Override
	public boolean isProbablyOutOfTimelineChange() {
		IMDFUndoActionsCollector shadowOrOriginal = getShadowOrOriginalDoNotEnsureShadow();
		if(shadowOrOriginal!=null) {
			return shadowOrOriginal.isProbablyOutOfTimelineChange();
		} else {
			return super.isProbablyOutOfTimelineChange();
		}	
	}
	
	/**
	 * Public, so callers outside this class can reach the collector that would actually receive a
	 * mutating call.
	 */
	public IMDFUndoActionsCollector getShadowOrOriginalEnsureShadow() {
		return getShadowOrOriginal(true);
	}
	
	/**
	 * The lookup passes false to the repository; a null result means this collector answers
	 * itself.
	 */
	public IMDFUndoActionsCollector getShadowOrOriginalDoNotEnsureShadow() {
		return getShadowOrOriginal(false);
	}
	
	/**
	 * Returns the shadow collector of the active time slice, or null if this collector itself is to be used.
	 */
	private IMDFUndoActionsCollector getShadowOrOriginal(boolean ensureShadowArtifact) {
		IMDFUndoActionsCollector shadowOrOriginal = null;
		
		// Without an internal repository, or when this collector is itself a shadow, the lookup
		// returns null and the caller falls back to the superclass.
		if(_repository instanceof IInternalMDFOutermostPackage && !isShadowObject()) {
			if(_repository.isTimeSliceActive()) {
				// The transaction check is made before the lookup, with the same flag that is then
				// passed to getShadowArtifact.
				_repository.checkTimeSliceTransaction(ensureShadowArtifact);
					IMDFUndoActionsCollector shadow = (IMDFUndoActionsCollector)_repository.getShadowArtifact(this, ensureShadowArtifact);
				// Both branches return the shadow when it is non-null and null otherwise; the flag
				// only changes what the repository is asked to do in the two calls above.
				if(ensureShadowArtifact) {
					shadowOrOriginal = shadow;
				} else if(shadow!=null) {
					return shadow;
				}
			}
		}
		
		return shadowOrOriginal;
	}

	/**
	 * The only way to create an instance outside subclasses and the package, since the constructor
	 * is protected.
	 */
	public static TimeSliceSensitiveMDFUndoActionsCollector buildUndoActionsCollector() {
		return new TimeSliceSensitiveMDFUndoActionsCollector();
	}
}
