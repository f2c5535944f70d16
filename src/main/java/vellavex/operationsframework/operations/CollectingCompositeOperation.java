/*
 * Composite operation that stays open while sub-operations are added one by one. It keeps its own
 * undo cursor into the operation list, so that it can undo and redo inside itself up to save
 * points before it is closed. Each add first drops the undone operations past the cursor, then
 * appends the new operation if it carries every undo context of the composite. Undo to the last
 * save point is delegated to the operation history, while redo walks the cursor forward locally.
 * operationFinished closes the composite, after which canUndo, canRedo and redo switch to the
 * closed behaviour. Transaction UUIDs are registered on the outermost packages given at
 * construction.
 */
package vellavex.operationsframework.operations;

import vellavex.deltamodel.IDeltaModel;
import vellavex.log.Log;
import vellavex.operationsframework.ICollectingOperationHistory;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.UUIDFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class CollectingCompositeOperation extends CompositeOperation implements
        ICollectingCompositeOperation
{
    public static final String uniqueAuthenticationId = "bfa8015c1202322a520103";

    /**
     * Set only by registerOnOutermost; deregisterOnOutermost does nothing while this is false.
     */
    private boolean _transactionUUIDRegistered = false;
    private boolean _delayMissingModifiableStatesToCloseOperation = false;
    private boolean _delayFeatureEventsToCloseOperation = false;
    private MDFOutermostPackage[] _outermostPackages;
    private boolean _delayOperationHistoryEvents;
    /**
     * Undo cursor: the number of operations at the front of the list that count as done.
     * Operations at this index and after it have been undone and can be redone. add, remove and
     * clearRedoStack move it to the list end, operationsUndone lowers it and the redo callable
     * raises it.
     */
    protected int _undoOperationIndex = 0;
    /**
     * Becomes true only when the inherited operationFinished returns without throwing. From then
     * on canUndo and canRedo always return true, and redo uses the inherited callable.
     */
    private boolean _closed = false;

    /**
     * In order to finish the composite operation the clients need to call
     * {@link #operationFinished(IProgressMonitor)}. In order to obtain the
     * savePointOperations,
     * OperationUtil.isSavepointOperation(IUndoableOperation operation) can be
     * used. Undo/Redo only until savepoint is delegated to the operation
     * history.
     * 
     * @param label
     * @param outermostPackages
     */
    public CollectingCompositeOperation(String label, MDFOutermostPackage... outermostPackages)
    {
        // Delays neither missing modifiable states nor anything else directly; the next
        // constructor turns on delayed feature events and delayed operation history events.
        this(label, false/* delayMissingModifiableStates */, outermostPackages);
    }

    /**
     * In order to finish the composite operation the clients need to call
     * {@link #operationFinished(IProgressMonitor)}. In order to obtain the
     * savePointOperations,
     * OperationUtil.isSavepointOperation(IUndoableOperation operation) can be
     * used.
     * 
     * @param label
     * @param delayMissingModifiableStates
     * @param outermostPackages
     */
    public CollectingCompositeOperation(String label,
            boolean delayMissingModifiableStates,
            MDFOutermostPackage... outermostPackages)
    {
        // This constructor always delays feature events and operation history events.
        this(label, delayMissingModifiableStates, true/* delayFeatureEvents */, true/* delayOperationHistoryEvents */, outermostPackages);
    }

    /**
     * In order to finish the composite operation the clients need to call
     * {@link #operationFinished(IProgressMonitor)}. In order to obtain the
     * savePointOperations,
     * OperationUtil.isSavepointOperation(IUndoableOperation operation) can be
     * used. Undo/Redo only until savepoint is delegated to the operation
     * history.
     * 
     * @param label
     * @param delayMissingModifiableStates
     * @param delayFeatureEvents
     * @param delayOperationHistoryEvents
     * @param outermostPackages
     */
    public CollectingCompositeOperation(String label,
            boolean delayMissingModifiableStates, boolean delayFeatureEvents,
            boolean delayOperationHistoryEvents,
            MDFOutermostPackage... outermostPackages)
    {
        super(label);
        this._delayMissingModifiableStatesToCloseOperation = delayMissingModifiableStates;
        this._delayFeatureEventsToCloseOperation = delayFeatureEvents;
        this._delayOperationHistoryEvents = delayOperationHistoryEvents;

        // An empty array is accepted; registration, deregistration and undoCollecting then skip
        // the packages.
        this._outermostPackages = outermostPackages;

    }

    @Override
    public void operationStarted()
    {
        super.operationStarted();
    }

    @Override
    public void operationFinished(IProgressMonitor monitor)
    {
        try
        {
            // If the inherited finish throws, _closed stays false, the redo tail is kept, and the
            // failure becomes an ERROR state instead of propagating.
            super.operationFinished(monitor);

            _closed = true;

            // Closing drops the undone tail, so the closed composite holds only operations that
            // count as done.
            clearRedoStack();

        }
        catch (Throwable t)
        {
            Log.logException("Error while finishing collecting operation", t, new Object[] {});
            _executionState.switchOperationState(OperationState.ERROR, new Status(IStatus.ERROR, "vellavex.operationsframework", "error on operation-finished", t));
        }

    }

    @Override
    public void add(IUndoableOperation operation)
    {
        // A new change after an undo discards the undone tail first, so redo cannot replay
        // operations that came before it.
        clearRedoStack();
        // Save points skip the context check and are always appended.
        if (operation instanceof SavePointOperation) {
            super.add(operation);
        } else {
            IUndoContext[] operationContexts = operation.getContexts();

            IUndoContext[] ownContexts = getContexts();
            // Execution ids are copied before the context check, so this also runs for
            // sub-operations that end up not being added.
            if (operation instanceof ISubOperation) {
                copyExecutionIds((ISubOperation) operation);
            }

            // A composite with no contexts accepts every operation.
            if (ownContexts == null
                    || ownContexts.length == 0) {
                super.add(operation);
            } else {
                // Otherwise an operation is added only when its contexts include all of the
                // composite's contexts. For example, with own contexts {C1}, an operation with
                // {C1, C2} is added, but one with {C2} or with no contexts is dropped without
                // notice.
                if (operationContexts != null
                        && operationContexts.length > 0) {
                    List<IUndoContext> ownContextList = Arrays.asList(ownContexts);
                    List<IUndoContext> operationContextList = Arrays.asList(operationContexts);

                    if (operationContextList.containsAll(ownContextList)) {
                        super.add(operation);
                    }
                }
            }
        }

        // Runs whether or not the operation was added, so after an add nothing in the list is left
        // as redoable.
        _undoOperationIndex = getOperationsInternal().size();
    }

    @Override
    public final void remove(IUndoableOperation operation)
    {
        super.remove(operation);
        // A removal also leaves no redoable tail.
        _undoOperationIndex = getOperationsInternal().size();
    }

    @Override
    public boolean addSavePoint()
    {
        // Setting a save point also discards the undone tail.
        clearRedoStack();
        IOperationHistory history = OperationsFrameworkActivator.getOperationHistory();
        SavePointOperation op = new SavePointOperation();
        // The save point receives every context of the composite and the registration UUID before
        // it is run.
        for (IUndoContext undoContext : getContexts()) {
            op.addContext(undoContext);
        }
        op.setTransactionUUIDToRegister(getRegistrationUUID());
        try {
            // Runs through the operation history. An ExecutionException is logged and reported as
            // false instead of being thrown.
            history.execute(op, null, null);
            return true;
        } catch (ExecutionException e) {
            Log.logException("An Exception occured during adding SavePointOperation ", e, new Object[] {});
            return false;
        }
    }

    @Override
    public IStatus undoUntilLastSavePoint(IProgressMonitor monitor,
            boolean keepTransactions)
    {
        // The operation history must implement ICollectingOperationHistory, otherwise the cast
        // fails.
        return ((ICollectingOperationHistory) OperationsFrameworkActivator.getOperationHistory()).undoOpenCompositeTillLastSafePoint(this, monitor);
    }

    @Override
    public IStatus redoUntilNextSavePoint(IProgressMonitor monitor)
    {
        return ((ICollectingOperationHistory) OperationsFrameworkActivator.getOperationHistory()).redoOpenCompositeTillNextSafePoint(this, monitor);
    }

    @Override
    protected ICallable<IStatus, ExecutionException> createRedoCallable(
            final IAdaptable info, final IProgressMonitor subOperationMonitor)
    {
        // Once closed, the whole composite is redone by the inherited callable.
        if (isClosed()) {
            return super.createRedoCallable(info, subOperationMonitor);
        }
        // While open, redo walks forward from the cursor over undone operations and stops before
        // the next save point. The first operation is redone even when it is a save point, so a
        // redo that starts on one moves past it. Example: list [A, S1, B, C, S2, D] with cursor 1
        // redoes S1, B and C, stops at S2 and leaves the cursor at 4.
        return new ICallable<IStatus, ExecutionException>() {

            @Override
            public IStatus call() throws ExecutionException
            {
                List<IUndoableOperation> operations = getOperationsInternal();
                boolean first = true;
                while (_undoOperationIndex < operations.size()) {
                    IUndoableOperation undoableOperation = operations.get(_undoOperationIndex);

                    // stop at a savePoint unless it is the first operation
                    // to redo.
                    if (first || !OperationUtil.isSavepointOperation(undoableOperation)) {
                        IStatus status = undoableOperation.redo(subOperationMonitor, info);
                        // The status is checked before the delta model and the index advance, so
                        // a failed operation does not count as done.
                        if (!status.isOK()) {
                            return status;
                        }
                        // The delta models replay the save point for this operation's UUID only
                        // after the operation itself has been redone successfully.
                        redoInDeltaModel(undoableOperation);
                        _undoOperationIndex++;
                        first = false;
                    } else {
                        break;
                    }
                }
                // Also returned when nothing lies past the cursor.
                return Status.OK_STATUS;
            }

            private void redoInDeltaModel(IUndoableOperation undoableOperation)
            {
                Collection<IDeltaModel> deltaModels = OperationUtil.getDeltaModels(undoableOperation);
                for (IDeltaModel deltaModel : deltaModels) {
                    deltaModel.redoSavePoint(OperationUtil.getOperationUuid(undoableOperation));
                }
            }

        };
    }

    @Override
    public boolean canExecute()
    {
        return true;
    }

    /**
     * The full list, including undone operations, unlike the overriding getOperations, which stops
     * at the cursor.
     */
    protected List<IUndoableOperation> getOperationsInternal()
    {
        return super.getOperations();
    }

    @Override
    public boolean canUndo()
    {
        if (isClosed()) {
            return true;
        }
        // While open, this uses the visible list, so at least two done operations are needed. A
        // cursor of 1 gives false, and a cursor of 2 gives true.
        List<IUndoableOperation> operations = getOperations();
        if (operations.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canRedo()
    {
        if (isClosed()) {
            return true;
        }
        // While open, at least two undone operations must lie past the cursor. With 5 operations,
        // a cursor of 3 gives true and a cursor of 4 gives false.
        if (_undoOperationIndex < getOperationsInternal().size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException
    {
        IStatus redo = super.redo(monitor, info);

        // After a redo of the still open composite, the state is moved back from REDO to
        // EXECUTING.
        if (!isClosed()
                && getOperationState().getOperationState() == OperationState.REDO) {
            getOperationState().switchOperationState(OperationState.EXECUTING);
        }
        return redo;
    }

    protected boolean isClosed()
    {
        return _closed;
    }

    @Override
    public List<IUndoableOperation> getOperations()
    {
        List<IUndoableOperation> operations = super.getOperations();
        // An empty list is returned as it is. Otherwise the view ends at the cursor, so with 5
        // operations and a cursor of 3 only the first three are visible.
        if (operations.isEmpty()) {
            return operations;
        }
        return operations.subList(0, _undoOperationIndex);
    }

    @Override
    public void operationsUndone(List<IUndoableOperation> undoneOperations)
    {
        // Undone operations must arrive newest first, and each must be the operation just before
        // the cursor. With [A, B, C] and cursor 3, undoing [C, B] leaves the cursor at 1, while
        // [B] alone throws. Decrements made before the mismatch are kept.
        for (IUndoableOperation undoneOperation : undoneOperations) {
            if (getOperationsInternal().get(_undoOperationIndex - 1) != undoneOperation) {
                throw new IllegalArgumentException("Undone Operation is not the last executed");
            }
            _undoOperationIndex--;
        }
    }

    private void clearRedoStack()
    {
        List<IUndoableOperation> operations = getOperationsInternal();
        // Nothing lies past the cursor, so there is nothing to drop.
        if (operations.size() <= _undoOperationIndex) {
            return;
        }
        // Operations are removed from the end. When only one is left past the cursor, it is kept
        // if isRemovableFromRedoStack refuses it. Example: [A, B, S] with cursor 1 removes S and
        // then B, which leaves [A] and a cursor of 1. [A, S] with cursor 1 keeps S.
        while (_undoOperationIndex < operations.size()) {
            IUndoableOperation lastOperation = operations.get(operations.size() - 1);
            if (_undoOperationIndex == operations.size() - 1) {
                if (!isRemovableFromRedoStack(lastOperation)) {
                    break;
                }
            }
            super.remove(lastOperation);
        }

        // A kept save point therefore becomes part of the done range: [A, S] ends with a cursor of
        // 2.
        _undoOperationIndex = operations.size();
    }

    /**
     * Should the last operation in the operations-list be removed during
     * clearRedoStack() when the current undo-index is already on the last
     * element
     */
    protected boolean isRemovableFromRedoStack(IUndoableOperation lastOperation)
    {
        // A null entry or a save point right after the cursor survives clearing; anything else is
        // removed.
        if (lastOperation == null
                || OperationUtil.isSavepointOperation(lastOperation)) {
            return false;
        }
        return true;
    }

    @Override
    public String registerOnOutermost()
    {
        // Each call creates a fresh UUID and overwrites the inherited _transactionUUID, so only
        // the latest one can be deregistered.
        _transactionUUIDRegistered = true;
        _transactionUUID = UUIDFactory.createUUID();

        if (_outermostPackages != null && _outermostPackages.length > 0) {
            for (MDFOutermostPackage mdfOutermostPackage : _outermostPackages) {
                mdfOutermostPackage.registerMainOperationTransactionUUID(_transactionUUID);
            }
        }
        return _transactionUUID;
    }

    @Override
    public void deregisterOnOutermost()
    {
        // Deregistration is skipped entirely unless registerOnOutermost ran before.
        if (_transactionUUIDRegistered) {
            if (_transactionUUID == null) {
                Log.errorMessage("There is no uuid available that was registered.", new Object[] {});
            } else if (_outermostPackages == null || _outermostPackages.length == 0) {
                // do nothing
            } else {
                for (MDFOutermostPackage mdfOutermostPackage : _outermostPackages) {
                    mdfOutermostPackage.deregisterMainOperationTransactionUUID(_transactionUUID);
                }
            }
        }
    }

    @Override
    public String getRegistrationUUID()
    {
        return _transactionUUID;
    }

    @Override
    public boolean isMissingModifiableStatesDelayed()
    {
        return _delayMissingModifiableStatesToCloseOperation;
    }

    @Override
    public boolean isFlushFeatureEventsDelayed()
    {
        return _delayFeatureEventsToCloseOperation;
    }

    @Override
    public boolean isDelayedOperationHistoryEvents()
    {
        return _delayOperationHistoryEvents;
    }

    @Override
    @SneakyThrows
    public void undoCollecting(IProgressMonitor monitor)
    {
        // Without outermost packages nothing happens; the composite is not even closed.
        if (_outermostPackages == null || _outermostPackages.length <= 0) {
            return;
        }
        // Only the first package controls the disabled checks, and it must implement
        // IInternalMDFOutermostPackage.
        IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) _outermostPackages[0];
        // File analysis, the structured sync check and dynamic loading stay disabled while the
        // composite is closed and undone. The three scopes close in reverse order, even when an
        // exception is thrown.
        try (MDFAutoCloseable fileAnalysisClose = outermostPackage.execWithDisabledFileAnalysis();
                MDFAutoCloseable structuredSyncClose = outermostPackage.execWithDisabledStructuredSyncCheck();
                MDFAutoCloseable dynamicLoadClose = outermostPackage.execWithDynamicLoadDisabled()) {
            // The composite is closed first; if that succeeds, canUndo reports true from here on.
            operationFinished(monitor);

            IStatus undoUntilLastSavePoint = Status.OK_STATUS;

            if (canUndo()) {
                // _collectors is inherited. Each collector that has triggered actions is asked to
                // undo them, with empty lists for the other two arguments.
                for (IMDFUndoActionsCollector collector : _collectors) {
                    List<MDFUndoableAction> triggeredActionsForCollector = getTriggeredActionsForCollector(collector);
                    if (!triggeredActionsForCollector.isEmpty()) {
                        collector.undo(Collections.emptyList(), Collections.emptyList(), triggeredActionsForCollector);
                    }
                }
            }

            // Undoes one save point section per pass. Because canUndo stays true once the
            // composite is closed, the loop then ends only on a status that is not OK.
            while (undoUntilLastSavePoint.isOK() && canUndo()) {
                undoUntilLastSavePoint = undoUntilLastSavePoint(monitor, false);
            }
        }

    }
}
