/*
 * Stand-in for the application's IInternalMDFOutermostPackage: the repository's internal side (operations,
 * transactions, modes, events) used by the operations framework.
 */
package vi.mdf.nodsl.modeling.internal;

import com.itiv.generalStore.utilities.GProgressMonitor;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.IShadowableObject;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;

/** The internal side of a repository. Every {@code execWith...} handle sets a mode that its close restores. */
public interface IInternalMDFOutermostPackage extends MDFOutermostPackage {

	/** @return a scope in which state and lock checks are ignored and the changes they would need are recorded */
	IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks();

	/**
	 * @param revokeNeutralChanges whether neutral changes are to be revoked before locking
	 *            ({@link IIgnoreCheckInStatesAndLocksResult#useRevokeNeutralModelChanges()})
	 * @return a scope in which state and lock checks are ignored and the changes they would need are recorded
	 */
	IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks(boolean revokeNeutralChanges);

	/** @return the innermost open ignore-checks scope, or {@code null} */
	IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult();

	/** Opens an ignore-checks scope that {@link #closeIgnoreCheckInStatesAndLocks()} closes. */
	void openIgnoreCheckInStatesAndLocks();

	/** Closes the scope last opened by {@link #openIgnoreCheckInStatesAndLocks()}. */
	void closeIgnoreCheckInStatesAndLocks();

	/**
	 * Sets the operation count to 0.
	 *
	 * @param undoManager the attached undo manager
	 * @return the count before
	 * @throws IllegalArgumentException if the undo manager is not the attached one
	 */
	int resetOperationCount(MDFUndoManager undoManager);

	/** @return the number of started and not yet finished operations */
	int getOperationCount();

	/** Counts an operation as started; feature events wait until it ends. */
	void operationStarted();

	/** Ends an operation. */
	void operationFinished();

	/** Ends an operation. */
	void operationFinished(GProgressMonitor monitor);

	/** Ends an operation that failed. */
	void operationFailed();

	/** Reports the pending feature events to the listeners. */
	void flushEvents(GProgressMonitor monitor);

	/** Reports the pending feature events to the listeners. */
	void flushEvents(IProgressMonitor monitor);

	/** @return a handle marking a running operation; feature events wait until it ends */
	MDFAutoCloseable operation();

	/** @return a handle that disables the structured sync check */
	MDFAutoCloseable execWithDisabledStructuredSyncCheck();

	/** @return a handle that disables extended moves */
	MDFAutoCloseable execWithDisabledExtendedMove();

	/** @return a handle that disables sync containers */
	MDFAutoCloseable execWithDisabledSyncContainers();

	/** @return a handle that disables change documentation */
	MDFAutoCloseable execWithChangeDocumentationDisabled();

	/** @return a handle that disables authority management */
	MDFAutoCloseable execWithAuthorityManagementDisabled();

	/** @return a handle that disables dynamic loading */
	MDFAutoCloseable execWithDynamicLoadDisabled();

	/** @return a handle that allows changes in full read-only mode */
	MDFAutoCloseable execWithAllowedReadOnlyChange();

	/** @return a handle that disables the reuse-unit constraint checks */
	MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints();

	/** @return a handle that disables the lower-bound violation check */
	MDFAutoCloseable execWithLowerBoundViolationCheckDisabled();

	/** @return a handle that puts the repository in full read-only mode: model changes are refused */
	MDFAutoCloseable execWithFullReadOnlyMode();

	/** @return a handle that disables file analysis */
	MDFAutoCloseable execWithDisabledFileAnalysis();

	/** Puts the repository in full read-only mode for good. */
	void enableFullReadOnlyMode();

	/** @return whether a time slice is active */
	boolean isTimeSliceActive();

	/** Checks that the current thread may use the active time slice. */
	void checkTimeSliceTransaction(boolean ensureShadowArtifact);

	/** @return the shadow of the object in the active time slice, or the object itself without one */
	IShadowableObject getShadowArtifact(IShadowableObject object, boolean ensureShadowArtifact);

	/** @return the transaction UUID registered last for the current thread, or {@code null} */
	String getThreadLocalTransactionUUID();

	/** @return the object status flags (a bit set) considered for undo */
	int getObjectStatusFlagConsideredForUndo();

	/** Adds flags to the object status flags considered for undo. */
	void addObjectStatusFlagConsideredForUndo(int flags);

	/** Sets the object status flags considered for undo. */
	void setObjectStatusFlagConsideredForUndo(int flags);

	/**
	 * Runs the callable inside a transaction (a nested run joins the running one).
	 *
	 * @return the callable's result
	 * @throws com.itiv.generalStore.model.MDFRuntimeException wrapping a checked exception of the callable
	 */
	Object runTransactional(Callable<?> callable, IAdaptable info);
}
