/*
 * Groups undoable operations into one unit that is executed, undone and redone as a whole over the
 * model repositories reached through its undo contexts. Contexts are shared both ways between the
 * composite and its children, and those that are undo-action collectors are kept in _collectors,
 * which drive execution ids, transaction-UUID registration, stored triggered actions and the
 * per-collector wrapping of undo and redo. execute registers the transaction UUID on every
 * repository, runs the work inside a transaction over them and records EXECUTED or ERROR in
 * _executionState. Undo replays triggered actions, then children in reverse, then pre-actions, and
 * redo uses the mirror order. Once the state ranks above EXECUTING, adding or removing children
 * throws.
 */
package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.mdf.ITransferUndoActions;
import vellavex.operationsframework.mdf.ITriggeredActionContainer;
import vellavex.utilities.GProgressMonitorWrapper;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationStatus;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.exceptions.MDFNonPersistentModelChangeException;

public class CompositeOperation
		extends
			AbstractOperation
		implements
			ICompositeOperation,
			ITriggeredActionContainer,
			ILockDependentOperation,
			IOperationContainer,
			IOperationWithExecutionState,
			IAdaptable,
			IRegisterableOperation,
			ISubOperation,
			IUndoableOperationWithStatus,
			IIdentifiableOperation,
			ITransferUndoActions {

	/**
	 * Progress weight of one ordinary child in calculateTickSize.
	 */
	private static final int TICKS_OF_NORMAL_OPERATION = 100;

	/**
	 * Progress weight of a child marked IUltraShortRunningOperation, so such a child counts one
	 * hundredth of an ordinary one.
	 */
	private static final int TICKS_OF_ULTRA_SHORT_OPERATION = 1;

	/**
	 * Passed to the execution callable; it starts true and addOperation sets it to false when this
	 * composite is nested inside another composite.
	 */
	private boolean _isTopLevelOperation = true;

	public static final String uniqueAuthenticationId = "YOUR_AUTHENTICATION_ID";

	/** The operations that are part of this composite. */
	private final OperationsCollection _operations = new OperationsCollection();

	/** The collected undo actions. */
	private TriggeredActionsHandler _triggeredActionsHandler = null;

	/**
	 * Actions that redo replays before the children and undo replays after them, once per
	 * collector; nothing is added to this list in this class.
	 */
	private List<MDFUndoableAction> _preActions = new ArrayList<>(0);

	/** The undo managers collected from the contexts. */
	protected final List<IMDFUndoActionsCollector> _collectors = new ArrayList<>(2);

	/** Map of the execution id's of the collectors. */
	private Map<IMDFUndoActionsCollector, String> _collector2ExecutionId = new HashMap<>();

	/**
	 * Shared state record: execute, undo, redo and the out-of-timeline undo write it, and
	 * checkFreezed, canRedo and isUndone read it.
	 */
	protected final IOperationStatus _executionState = new DefaultOperationStatus();

	/**
	 * When null, every transaction-registration step is skipped.
	 */
	protected String _transactionUUID = null;

	/**
	 * Value each repository returned when it was first registered in the current execution; it
	 * exists only between registerOperationOnOutermost and unregisterOperationOnOutermost.
	 */
	private Map<MDFOutermostPackage, Boolean> _threadRegistered;

	/**
	 * Created once per instance and returned by getId, so copies of the same label still have
	 * distinct ids.
	 */
	private final String _undoUuid = UUIDFactory.createUUID();

	public CompositeOperation(String label) {
		super(label);
	}

	/**
	 * @see vellavex.operationsframework.operations.ICompositeOperation#getOperations()
	 */
	public List<IUndoableOperation> getOperations() {
		return _operations.getOperations();
	}

	/**
	 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
	 * org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
		// Registration happens before the transaction starts, and the matching unregister sits in
		// the finally block so it also runs when the run throws.
		registerOperationOnOutermost();
		try {
			// The outer transaction covers the repositories of all non-null collectors, and the
			// state switch happens inside it, so the recorded state matches the status the inner
			// run produced.
			return MultiOutermostPackageTransaction.run(getOutermostPackages(), new Callable<IStatus>() {
				public IStatus call() throws Exception {
					IStatus status = innerExecute(monitor, info);
					// A status that is not OK, warnings included, leaves the operation in ERROR.
					switchOperationState(status);
					return status;
				}
			}, this, false);
		} catch (Exception ex) {
			// Any exception from the transaction run is turned into an ERROR status instead of
			// being rethrown, and the state is switched to ERROR as for a failed run. Callers must
			// therefore inspect the returned status rather than rely on catching ExecutionException.
			IStatus status = new Status(IStatus.ERROR, "vellavex.operationsframework", "Failed to set transaction state",
					ex);
			switchOperationState(status);
			return status;
		} finally {
			unregisterOperationOnOutermost();
		}
	}

	/**
	 * Builds its own repository set from _collectors and starts a second transaction over it.
	 * Unlike getOutermostPackages, it does not skip a null collector.
	 */
	private IStatus innerExecute(IProgressMonitor monitor, IAdaptable info) throws Exception {
		// Transaktion anlegen
		Set<MDFOutermostPackage> outermostPackages = new HashSet<MDFOutermostPackage>(_collectors.size());
		for (IMDFUndoActionsCollector undoActionsCollector : _collectors) {
			MDFOutermostPackage repository = undoActionsCollector.getRepository();
			if (repository != null) {
				outermostPackages.add(repository);
			}
		}
		// Registration is repeated only when a transaction UUID was set. The flags recorded by
		// execute are kept, so the later unregister step undoes what execute registered.
		if (_transactionUUID != null) {
			registerOperationOnOutermost();
		}
		// The callable receives the shared state, the top-level flag, the transaction UUID and the
		// execution-id map. Through the map, ids that a parent copied in are visible during the
		// run.
		return MultiOutermostPackageTransaction.run(outermostPackages, new CompositeOperationCallable(
				_executionState, _isTopLevelOperation, this, monitor, info, _transactionUUID,
				_collector2ExecutionId), this, false);
	}

	/**
	 * Execute the given sub-operation.
	 * 
	 * <p>
	 * Can be overridden by sub classes.
	 * </p>
	 * 
	 * @param subOperation
	 * @param subMonitor
	 * @param info
	 * @return the result
	 * @throws ExecutionException
	 */
	protected IStatus executeSubOperation(IUndoableOperation subOperation, IProgressMonitor subMonitor, IAdaptable info)
			throws ExecutionException {
		// Hook for subclasses that need to change how a single child is executed, for example to
		// wrap the monitor.
		return subOperation.execute(subMonitor, info);
	}

	/**
	 * Every state change on this composite goes through _executionState, which keeps both the
	 * state and the status that caused it.
	 */
	private void switchOperationState(OperationState state, IStatus result) {
		_executionState.switchOperationState(state, result);
	}

	/**
	 * Registers the transaction UUID on each outermost package and records what each package
	 * returned on the first registration of this execution. unregisterOperationOnOutermost only
	 * undoes packages whose recorded value is FALSE. Without a UUID this method does nothing and
	 * leaves the map untouched.
	 */
	void registerOperationOnOutermost() {
		if (_transactionUUID == null)
			return;
		if (_threadRegistered == null)
			_threadRegistered = new HashMap<>(2);
		Set<MDFOutermostPackage> outermostPackages = getOutermostPackages();
		for (MDFOutermostPackage outermost : outermostPackages) {
			// putIfAbsent keeps the first answer per repository. A second registration inside
			// innerExecute therefore cannot overwrite it, and unregister acts on the first result.
			_threadRegistered.putIfAbsent(outermost, outermost.registerTransactionUUIDForOperation(_transactionUUID));
		}
	}

	/**
	 * Unregisters only from repositories whose first registration returned FALSE, then drops the
	 * map so the next execution starts afresh.
	 */
	private void unregisterOperationOnOutermost() {
		if (_transactionUUID == null)
			return;
		Set<MDFOutermostPackage> outermostPackages = getOutermostPackages();
		for (MDFOutermostPackage outermost : outermostPackages) {
			if (Boolean.FALSE.equals(_threadRegistered.get(outermost)))
				outermost.unregisterTransactionUUIDForOperation(_transactionUUID);
		}
		_threadRegistered = null;
	}

	/**
	 * The set merges collectors that share a repository, so each repository is registered,
	 * unregistered and included in a transaction once. Null collectors and collectors without a
	 * repository are left out.
	 */
	private Set<MDFOutermostPackage> getOutermostPackages() {
		Set<MDFOutermostPackage> outermostPackages = new HashSet<MDFOutermostPackage>(_collectors.size());
		for (IMDFUndoActionsCollector undoActionsCollector : _collectors) {
			if (undoActionsCollector != null && undoActionsCollector.getRepository() != null)
				outermostPackages.add(undoActionsCollector.getRepository());
		}
		return outermostPackages;
	}

	/**
	 * Asks each collector for a new execution id and stores the non-null ones. If an id is already
	 * stored for the collector, an error is logged, but the new id replaces it.
	 */
	protected void operationStarted() {
		for (IMDFUndoActionsCollector collector : _collectors) {
			String executionId = collector.startExecution();
			if (executionId != null) {
				String existingExecutionId = _collector2ExecutionId.get(collector);
				if (existingExecutionId != null) {
					Log.errorMessage("Existing execution-id for operation {0} and context {1}: {2}."
							, this.getClass().getCanonicalName(), collector.getRepository().getDB().getContext().getId(), existingExecutionId);
				}
				_collector2ExecutionId.put(collector, executionId);
			}
		}
	}

	/**
	 * Hands this composite's execution ids to a child, so the child's actions are recorded under
	 * the parent's execution for each collector.
	 */
	protected void copyExecutionIds(ISubOperation subOperation) {
		for (Map.Entry<IMDFUndoActionsCollector, String> entry : _collector2ExecutionId.entrySet()) {
			subOperation.setActionCollectorsExecutionId(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Reserves two ticks per collector, one for stopExecution's sub-monitor and one after
	 * harvesting. For example, three collectors give six ticks.
	 */
	protected void operationFinished(IProgressMonitor monitor) throws Throwable {
		monitor.beginTask("Finishing Operation", _collectors.size() * 2);
		try {
			List<Throwable> exceptionsDuringFinish = new ArrayList<Throwable>();
			for (IMDFUndoActionsCollector collector : _collectors) {
				// Runtime failures are collected rather than thrown here, so every remaining
				// collector is still stopped and its actions are still harvested before anything
				// is rethrown.
				stopCollectorExecution(monitor, exceptionsDuringFinish, collector);
				String executionId = _collector2ExecutionId.get(collector);
				// A missing id is only logged. The null id is still passed on to
				// getAndResetAtomicUndoActions.
				if (executionId == null) {
					MDFOutermostPackage repository = collector.getRepository();
					if (repository == null || repository.getDB() == null || repository.getDB().getContext() == null) {
						Log.errorMessage("No execution-id for operation {0}."
								, this.getClass().getCanonicalName());
					} else {
						Log.errorMessage("No execution-id for operation {0} and context {1} exist."
								, this.getClass().getCanonicalName(), repository.getDB().getContext().getId());
					}
				}
				List<MDFUndoableAction> actions = collector.getAndResetAtomicUndoActions(executionId);
				// Harvested actions go to the triggered-action store as non-diagram actions, and
				// that store is what undo, redo and transferUndoActions read later.
				addTriggeredActions(collector, actions, false);
				monitor.worked(1);
			}
			// Only the first collected exception is rethrown, after all collectors have been
			// processed; the others are only logged.
			if (!exceptionsDuringFinish.isEmpty())
				throw exceptionsDuringFinish.iterator().next();
		} finally {
			monitor.done();
		}
	}

	private void stopCollectorExecution(IProgressMonitor monitor, List<Throwable> exceptionsDuringFinish,
			IMDFUndoActionsCollector collector) throws ExecutionException {
		try {
			// Severity above WARNING means ERROR or CANCEL. In that case the collector is marked
			// failed instead of stopped, unless OperationUtil reports a recursive operation for
			// these contexts and this collector.
			if (_executionState.getResult() != null && _executionState.getResult().getSeverity() > IStatus.WARNING
					&& !OperationUtil.isRecursiveOperation(getContexts(), collector)) {
				Log.warning("Undo collectors state will be changed to error.");
				collector.executionFailed();
			} else {
				collector.stopExecution(new GProgressMonitorWrapper(new SubProgressMonitor(monitor, 1)));
			}
		} catch (MDFNonPersistentModelChangeException ex) {
			// A non-persistent model change was detected: roll the operation back.
			undo(new NullProgressMonitor(), null);
		} catch (RuntimeException t) {
			exceptionsDuringFinish.add(t);
			Log.logException("Exception occurred during finishing a composite operation", t);
		}
	}

	public void addContext(MDFOutermostPackage outermostPackage) {
		// Convenience overload that uses the repository's undo manager as the context.
		addContext(outermostPackage.getUndoManager());
	}

	@Override
	public void addContext(IUndoContext context) {
		// The context is pushed to every child that lacks it. If the context is an undo-action
		// collector, it is also recorded in _collectors.
		super.addContext(context);
		// Propagate down to the sub-operations.
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			if (!subOperation.hasContext(context)) {
				subOperation.addContext(context);
			}
		}
		internalAddContext(context);
	}

	private void internalAddContext(IUndoContext context) {
		if (context instanceof IMDFUndoActionsCollector) {
			IMDFUndoActionsCollector undoManager = (IMDFUndoActionsCollector) context;
			// The contains check keeps each collector once, even when the same context arrives
			// from several children.
			if (!_collectors.contains(undoManager)) {
				_collectors.add(undoManager);
			}
		}
	}

	@Override
	public void removeContext(IUndoContext context) {
		super.removeContext(context);
		// Children lose the context as well, and a collector context is dropped from _collectors
		// so later executions stop using it.
		_operations.removeContext(context);
		if (context instanceof IMDFUndoActionsCollector) {
			IMDFUndoActionsCollector undoManager = (IMDFUndoActionsCollector) context;
			_collectors.remove(undoManager);
		}
	}

	/**
	 * @see vellavex.operationsframework.operations.ICompositeOperation#add(org.eclipse.core.commands.operations.IUndoableOperation)
	 */
	public void add(IUndoableOperation operation) {
		checkFreezed();
		addOperation(operation);
	}

	private void addOperation(IUndoableOperation operation) {
		// A nested composite is marked non-top-level before it is stored.
		if (operation instanceof ICompositeOperation) {
			((ICompositeOperation) operation).setTopLevelOperation(false);
		}
		_operations.add(operation);
		for (IUndoContext context : operation.getContexts()) {
			// Each of the child's contexts goes through the public addContext, so it also reaches
			// every existing child, including this one.
			addContext(context); // add to self; also propagates to all
			// sub-operations.
		}
		// Add all the contexts of this composite to the added operation.
		for (IUndoContext context : getContexts()) {
			// The reverse direction: every context of this composite, including those just taken
			// from the child, is given to the child if it lacks it.
			if (!operation.hasContext(context)) {
				operation.addContext(context);
			}
		}
	}

	public void remove(IUndoableOperation operation) {
		checkFreezed();
		_operations.remove(operation);
	}

	private void checkFreezed() {
		// Any state whose priority ranks above EXECUTING blocks structural changes, so children
		// can be changed only before or during execution.
		if (this._executionState.getOperationState().getPrio() > OperationState.EXECUTING.getPrio()) {
			throw new RuntimeException(Messages.getString("CompositeOperation.error.ModificationAfterExecution"));
		}
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#canRedo()
	 */
	public boolean canRedo() {
		// A composite in ERROR state cannot be redone, whatever its children report. canUndo has
		// no such state check.
		if (OperationState.ERROR.equals(_executionState.getOperationState())) {
			return false;
		}
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			if (!subOperation.canRedo())
				return false;
		}
		return true;
	}

	/**
	 * Same rule as canRedo, but it gathers every failing child's status into one MultiStatus
	 * instead of stopping at the first.
	 */
	public IStatus canRedoWithStatus() {
		if (OperationState.ERROR.equals(_executionState.getOperationState())) {
			return new OperationStatus(
					IStatus.ERROR, "vellavex.operationsframework",
					OperationStatus.OPERATION_INVALID, getDefaultMessageForCanRedo(), null);
		}
		MultiStatus resultStatus = null;
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			// A child that reports a status supplies its own reason. Other children that cannot
			// redo get a generic INVALID error with the default message.
			if (subOperation instanceof IUndoableOperationWithStatus) {
				IStatus canRedoWithStatus = ((IUndoableOperationWithStatus) subOperation).canRedoWithStatus();
				if (!canRedoWithStatus.isOK()) {
					resultStatus = addStatusToMultiStatus(resultStatus, canRedoWithStatus);
				}
			} else if (!subOperation.canRedo()) {
				OperationStatus operationStatus = new OperationStatus(
						IStatus.ERROR, "vellavex.operationsframework",
						OperationStatus.OPERATION_INVALID, getDefaultMessageForCanRedo(), null);
				resultStatus = addStatusToMultiStatus(resultStatus, operationStatus);
			}
		}
		if (resultStatus != null) {
			return resultStatus;
		}
		return Status.OK_STATUS;
	}

	private static String getDefaultMessageForCanRedo() {
		return Messages.getString("AbstractModelOperation.CanRedo.DefaultMessage"); //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#canUndo()
	 */
	public boolean canUndo() {
		// True only when every child can undo, so an empty composite returns true.
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			if (!subOperation.canUndo())
				return false;
		}
		return true;
	}

	/**
	 * @see vellavex.operationsframework.operations.IUndoableOperationWithStatus#canUndoWithStatus()
	 */
	public IStatus canUndoWithStatus() {
		// Gathers every non-OK child status. A plain child that cannot undo adds a generic INVALID
		// error, and with no failures the shared OK status is returned.
		MultiStatus resultStatus = null;
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			if (subOperation instanceof IUndoableOperationWithStatus) {
				IStatus canUndoWithStatus = ((IUndoableOperationWithStatus) subOperation).canUndoWithStatus();
				if (!canUndoWithStatus.isOK()) {
					resultStatus = addStatusToMultiStatus(resultStatus, canUndoWithStatus);
				}
			} else if (!subOperation.canUndo()) {
				OperationStatus operationStatus = new OperationStatus(
						IStatus.ERROR, "vellavex.operationsframework",
						OperationStatus.OPERATION_INVALID, getDefaultMessageForCanUndo(), null);
				resultStatus = addStatusToMultiStatus(resultStatus, operationStatus);
			}
		}
		if (resultStatus != null) {
			return resultStatus;
		}
		return Status.OK_STATUS;
	}

	private static String getDefaultMessageForCanUndo() {
		return Messages.getString("AbstractModelOperation.CanUndo.DefaultMessage"); //$NON-NLS-1$
	}

	/**
	 * Only the UNDO state counts, so after a later redo the state is REDO and this returns false.
	 */
	public final boolean isUndone() {
		if (_executionState.getOperationState() == OperationState.UNDO)
			return true;
		return false;
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
	 * org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
		IProgressMonitor operationMonitor = null;
		IProgressMonitor eventMonitor = null;
		// The given monitor is split 80/20: 80 ticks for the children, 20 for the collectors'
		// redoing callbacks. Without a monitor, both parts are null monitors.
		if (monitor != null) {
			monitor.beginTask(getLabel(), 100);
			operationMonitor = new SubProgressMonitor(monitor, 80);
			eventMonitor = new SubProgressMonitor(monitor, 20);
		} else {
			operationMonitor = new NullProgressMonitor();
			eventMonitor = new NullProgressMonitor();
		}
		final GProgressMonitorWrapper monitorWrapper = new GProgressMonitorWrapper(eventMonitor);
		// One tick per child, consumed through a one-tick sub-monitor in the redo callable.
		operationMonitor.beginTask(getLabel(), _operations.getOperations().size());

		ICallable<IStatus, ExecutionException> redoCallable = createRedoCallable(info, operationMonitor);
		redoCallable = wrapRedoForMultipleCollectors(monitorWrapper, redoCallable);
		IStatus status = redoCallable.call();
		if (!status.isOK()) {
			Log.log(status);
		}
		// Any severity of WARNING or higher counts as failure here, so a warning-only redo leaves
		// the composite in ERROR rather than REDO.
		if (operationFailed(status)) {
			_executionState.switchOperationState(OperationState.ERROR, status);
		} else {
			_executionState.switchOperationState(OperationState.REDO, status);
		}
		return status;
	}

	/**
	 * Wrap the given redo callable by allowing all collectors initiate the redo procedure.
	 * 
	 * @param monitorWrapper
	 * @param redoCallable
	 * @return decorated callables
	 */
	private ICallable<IStatus, ExecutionException> wrapRedoForMultipleCollectors(
			final GProgressMonitorWrapper monitorWrapper, ICallable<IStatus, ExecutionException> redoCallable) {
		// Wraps the core callable once per collector in list order, so the last collector becomes
		// the outermost layer. With collectors A and B, calling the result runs B.redoing with a
		// delegate that calls A.redoing, whose delegate is the core redo.
		ICallable<IStatus, ExecutionException> result = redoCallable;
		for (final IMDFUndoActionsCollector collector : _collectors) {
			final ICallable<IStatus, ExecutionException> delegate = result;
			result = new ICallable<IStatus, ExecutionException>() {

				@Override
				public IStatus call() throws ExecutionException {
					return collector.redoing(monitorWrapper, delegate);
				}
			};
		}
		return result;
	}

	protected ICallable<IStatus, ExecutionException> createRedoCallable(final IAdaptable info,
			final IProgressMonitor subOperationMonitor) {
		return new ICallable<IStatus, ExecutionException>() {
			public IStatus call() throws ExecutionException {
				// Pre-actions are replayed first, once for each collector.
				for (final IMDFUndoActionsCollector collector : _collectors) {
					if (!_preActions.isEmpty())
						collector.redo(_preActions, java.util.Collections.emptyList(),
								java.util.Collections.emptyList());
				}
				for (final IUndoableOperation subOperation : _operations.getOperations()) {
					IProgressMonitor subMonitor = new SubProgressMonitor(subOperationMonitor, 1);
					IStatus result = null;
					try {
						// An exception from a child is passed up after the state is set to ERROR.
						// The remaining children and the triggered actions are then skipped.
						result = subOperation.redo(subMonitor, info);
					} catch (Throwable t) {
						_executionState.switchOperationState(OperationState.ERROR, result);
						throw t;
					}
					// A child that returns no status is treated as an error naming that child.
					if (result == null) {
						result = new Status(IStatus.ERROR, "vellavex.operationsframework",
								MessageFormat.format("Redo of operation {0} delivered no result.",
										subOperation.getLabel()));
					}
					// The first non-OK child status ends the redo; later children and the
					// triggered actions are not replayed.
					if (!result.isOK()) {
						_executionState.switchOperationState(OperationState.ERROR, result);
						return result;
					}
				}
				// Triggered actions are replayed last, after every child has succeeded, as the
				// third argument of collector.redo.
				for (final IMDFUndoActionsCollector collector : _collectors) {
					List<MDFUndoableAction> triggeredActionsForCollector = getTriggeredActionsForCollector(collector);
					if (!triggeredActionsForCollector.isEmpty()) {
						collector.redo(java.util.Collections.emptyList(), java.util.Collections.emptyList(),
								triggeredActionsForCollector);
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
	 * org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
		IProgressMonitor operationMonitor = null;
		IProgressMonitor eventMonitor = null;
		// Same 80/20 split and one tick per child as in redo.
		if (monitor != null) {
			monitor.beginTask(getLabel(), 100);
			operationMonitor = new SubProgressMonitor(monitor, 80);
			eventMonitor = new SubProgressMonitor(monitor, 20);
		} else {
			operationMonitor = new NullProgressMonitor();
			eventMonitor = new NullProgressMonitor();
		}
		operationMonitor.beginTask(getLabel(), _operations.getOperations().size());

		final GProgressMonitorWrapper monitorWrapper = new GProgressMonitorWrapper(eventMonitor);

		ICallable<IStatus, ExecutionException> undoCallable = createUndoCallable(info, operationMonitor);
		undoCallable = wrapUndoForMultipleCollectors(monitorWrapper, undoCallable);
		IStatus status = undoCallable.call();
		if (!status.isOK()) {
			Log.log(status);
		}
		// As in redo, a WARNING result sets the state to ERROR, not UNDO.
		if (operationFailed(status)) {
			_executionState.switchOperationState(OperationState.ERROR, status);
		} else {
			_executionState.switchOperationState(OperationState.UNDO, status);
		}
		return status;
	}

	private ICallable<IStatus, ExecutionException> wrapUndoForMultipleCollectors(
			final GProgressMonitorWrapper monitorWrapper, ICallable<IStatus, ExecutionException> undoCallable) {
		// Same layering as for redo: the last collector in _collectors becomes the outermost
		// undoing call.
		ICallable<IStatus, ExecutionException> result = undoCallable;
		for (final IMDFUndoActionsCollector collector : _collectors) {
			final ICallable<IStatus, ExecutionException> delegate = result;
			result = new ICallable<IStatus, ExecutionException>() {
				@Override
				public IStatus call() throws ExecutionException {
					return collector.undoing(monitorWrapper, delegate);
				}
			};
		}
		return result;
	}

	private ICallable<IStatus, ExecutionException> createUndoCallable(final IAdaptable info,
			final IProgressMonitor subOperationMonitor) {
		return new ICallable<IStatus, ExecutionException>() {
			public IStatus call() throws ExecutionException {
				// Undo reverses redo: triggered actions are undone first, before any child.
				for (IMDFUndoActionsCollector collector : _collectors) {
					List<MDFUndoableAction> triggeredActionsForCollector = getTriggeredActionsForCollector(collector);
					if (!triggeredActionsForCollector.isEmpty()) {
						collector.undo(java.util.Collections.emptyList(), java.util.Collections.emptyList(),
								triggeredActionsForCollector);
					}
				}
				List<IUndoableOperation> operations = _operations.getOperations();
				// Undo the operations starting from the last.
				for (ListIterator<IUndoableOperation> iter = operations.listIterator(operations.size()); iter
						.hasPrevious();) {
					IUndoableOperation subOperation = iter.previous();
					IProgressMonitor subMonitor = new SubProgressMonitor(subOperationMonitor, 1);
					IStatus result = null;
					try {
						result = subOperation.undo(subMonitor, info);
					} catch (Throwable t) {
						Log.logException("", t);
						result = ResultStatus.createError(t);
						_executionState.switchOperationState(OperationState.ERROR, result);
					}
					if (result == null) {
						result = new Status(IStatus.ERROR, "vellavex.operationsframework",
								MessageFormat.format("Undo of operation {0} delivered no result.",
										subOperation.getLabel()));
					}
					// The first failing child stops the undo, so earlier children stay done and
					// the pre-actions are not undone.
					if (!result.isOK()) {
						_executionState.switchOperationState(OperationState.ERROR, result);
						return result;
					}
				}
				// Pre-actions are undone last, once for each collector.
				for (IMDFUndoActionsCollector collector : _collectors) {
					if (!_preActions.isEmpty()) {
						collector.undo(_preActions, java.util.Collections.emptyList(),
								java.util.Collections.emptyList());
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * An empty composite cannot execute; otherwise every child must be executable.
	 */
	public boolean canExecute() {
		List<IUndoableOperation> operations = _operations.getOperations();
		if (operations.isEmpty()) {
			return false;
		}
		for (IUndoableOperation subOperation : operations) {
			if (!subOperation.canExecute())
				return false;
		}
		return true;
	}

	public IStatus canExecuteWithStatus() {
		List<IUndoableOperation> operations = _operations.getOperations();
		// The empty case returns an INVALID error built from the label, matching canExecute
		// returning false.
		if (operations.isEmpty()) {
			return new OperationStatus(
					IStatus.ERROR, "vellavex.operationsframework",
					OperationStatus.OPERATION_INVALID, getDefaultMessageForCanExecute(), null);
		}
		MultiStatus resultStatus = null;
		for (IUndoableOperation subOperation : operations) {
			if (subOperation instanceof IUndoableOperationWithStatus) {
				IStatus canExecuteWithStatus = ((IUndoableOperationWithStatus) subOperation).canExecuteWithStatus();
				if (!canExecuteWithStatus.isOK()) {
					resultStatus = addStatusToMultiStatus(resultStatus, canExecuteWithStatus);
				}
			} else if (!subOperation.canExecute()) {
				OperationStatus operationStatus = new OperationStatus(
						IStatus.ERROR, "vellavex.operationsframework",
						OperationStatus.OPERATION_INVALID, getDefaultMessageForCanExecute(), null);
				resultStatus = addStatusToMultiStatus(resultStatus, operationStatus);
			}
		}
		if (resultStatus != null) {
			return resultStatus;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns the first argument unchanged for an OK status. The first non-OK status creates a
	 * MultiStatus that copies that status's plugin, code, message and exception and holds it as
	 * its first child. Later statuses are appended, and the MultiStatus severity becomes the
	 * highest severity among its children.
	 */
	private static MultiStatus addStatusToMultiStatus(MultiStatus multiStatus, IStatus status) {
		if (status.isOK())
			return multiStatus;
		if (multiStatus == null) {
			MultiStatus resultStatus = new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(),
					status.getException());
			resultStatus.add(status);
			return resultStatus;
		} else {
			multiStatus.add(status);
			return multiStatus;
		}
	}

	public String getDefaultMessageForCanExecute() {
		return Messages.getString("AbstractModelOperation.CanExecute.DefaultMessage", getLabel()); //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#dispose()
	 */
	public void dispose() {
		// Only the children are disposed; the triggered-action store and the collector list are
		// kept.
		for (IUndoableOperation subOperation : _operations.getOperations()) {
			subOperation.dispose();
		}
	}

	/**
	 * @see vellavex.operationsframework.mdf.ITriggeredActionContainer#addTriggeredActions(vellavex.operationsframework.mdf.IMDFUndoActionsCollector,
	 * java.util.List, boolean)
	 */
	public void addTriggeredActions(IMDFUndoActionsCollector collector, List<MDFUndoableAction> additionalSyncActions,
			boolean diagramSyncActions) {
		// The handler is created on first use, so getters must handle a null handler by returning
		// an empty list.
		if (_triggeredActionsHandler == null) {
			_triggeredActionsHandler = new TriggeredActionsHandler();
		}
		_triggeredActionsHandler.addTriggeredActions(collector, additionalSyncActions, diagramSyncActions);
	}

	/**
	 * Removes and returns the triggered actions of the given collector.
	 */
	public List<MDFUndoableAction> removeTriggeredActions(IMDFUndoActionsCollector collector) {
		if (_triggeredActionsHandler == null) {
			return Collections.emptyList();
		} else {
			// Unlike getTriggeredActionsForCollector, this removes the returned actions from the
			// store.
			return _triggeredActionsHandler.getAndRemoveTriggeredActionsForCollector(collector);
		}
	}

	public String getFormattedLabels() {
		StringWriter result = new StringWriter();
		PrintWriter out = new PrintWriter(result);
		// Gives the label, a colon and a space, then the children as OperationsFormatter writes
		// them.
		out.print(getLabel() + ": ");
		List<IUndoableOperation> operations = _operations.getOperations();
		OperationsFormatter.formatOperations(out, operations.toArray(new IUndoableOperation[operations.size()]));
		out.flush();
		return result.toString();
	}

	/**
	 * @see vellavex.operationsframework.operations.IOperationWithExecutionState#getOperationState()
	 */
	public IOperationStatus getOperationState() {
		return _executionState;
	}

	/**
	 * @see vellavex.operationsframework.operations.IRegisterableOperation#setTransactionUUIDToRegister(java.lang.String)
	 */
	public void setTransactionUUIDToRegister(String uuid) {
		_transactionUUID = uuid;
	}

	/**
	 * @see vellavex.operationsframework.operations.IRegisterableOperation#getRegisteredTransactionUUID()
	 */
	public String getRegisteredTransactionUUID() {
		return _transactionUUID;
	}

	/**
	 * @see vellavex.operationsframework.operations.ISubOperation#setActionCollectorsExecutionId(vellavex.operationsframework.mdf.IMDFUndoActionsCollector,
	 * java.lang.String)
	 */
	public void setActionCollectorsExecutionId(IMDFUndoActionsCollector collector, String executionId) {
		_collector2ExecutionId.put(collector, executionId);
	}

	/**
	 * @see vellavex.operationsframework.operations.ILockDependentOperation#preventUserInteractionForLock()
	 */
	public boolean preventUserInteractionForLock() {
		// True as soon as any child that supports the query asks for it; children of other types
		// are ignored.
		for (IUndoableOperation operation : _operations.getOperations()) {
			if (operation instanceof ILockDependentOperation) {
				if (((ILockDependentOperation) operation).preventUserInteractionForLock())
					return true;
			}
		}
		return false;
	}

	/**
	 * @see vellavex.operationsframework.operations.ILockDependentOperation#preventUserInteractionForCheckOut()
	 */
	public boolean preventUserInteractionForCheckOut() {
		for (IUndoableOperation operation : _operations.getOperations()) {
			if (operation instanceof ILockDependentOperation) {
				if (((ILockDependentOperation) operation).preventUserInteractionForCheckOut())
					return true;
			}
		}
		return false;
	}

	/**
	 * @see vellavex.operationsframework.operations.ILockDependentOperation#setPreventUserInteractionForLock(boolean)
	 */
	public void setPreventUserInteractionForLock(boolean disableUserInteraction) {
		return;
	}

	/**
	 * @see vellavex.operationsframework.operations.ILockDependentOperation#setPreventUserInteractionForCheckOut(boolean)
	 */
	public void setPreventUserInteractionForCheckOut(boolean disableUserInteraction) {
		return;
	}

	/**
	 * The index may equal the current size, which appends. A larger index adds nothing and returns
	 * false, for example index 4 on three children.
	 */
	public boolean tryAdd(int index, IUndoableOperation operation) {
		checkFreezed();
		if (_operations.getOperations().size() >= index) {
			// Placed at the index first; addOperation then only shares the contexts and the top-level
			// flag, as the collection ignores an operation it already holds.
			_operations.add(index, operation);
			addOperation(operation);
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void setTopLevelOperation(boolean isTopLevelOperation) {
		this._isTopLevelOperation = isTopLevelOperation;
	}

	/**
	 * Obtain all actions for the given collector.
	 * 
	 * @param collector
	 * @return a list or empty list
	 */
	protected List<MDFUndoableAction> getTriggeredActionsForCollector(IMDFUndoActionsCollector collector) {
		// Reads without removing, so undo and redo can replay the same actions again later.
		if (this._triggeredActionsHandler == null) {
			return Collections.emptyList();
		} else {
			return this._triggeredActionsHandler.getTriggeredActionsForCollector(collector);
		}
	}

	@Override
	public IStatus undoAndRemoveOutOfTimelineTriggeredAction(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// With no handler there is nothing to undo, and the state is left unchanged.
		if (_triggeredActionsHandler != null) {
			ICallable<IStatus, ExecutionException> undoCallable = createUndoDISyncCallable();
			IStatus status = undoCallable.call();
			if (!status.isOK()) {
				Log.log(status);
			}
			if (operationFailed(status)) {
				_executionState.switchOperationState(OperationState.ERROR, status);
			} else {
				_executionState.switchOperationState(OperationState.UNDO, status);
			}
			return status;
		}
		return Status.OK_STATUS;
	}

	private ICallable<IStatus, ExecutionException> createUndoDISyncCallable() {
		return new ICallable<IStatus, ExecutionException>() {
			@Override
			public IStatus call() throws ExecutionException {
				// For each collector, only the actions marked out of timeline are taken from the
				// store, removing them, and undone.
				for (IMDFUndoActionsCollector collector : _collectors) {
					List<MDFUndoableAction> triggeredActionsForCollector = CompositeOperation.this._triggeredActionsHandler
							.getAndRemoveOutOfTimelineTriggeredActionsForCollector(collector);
					if (!triggeredActionsForCollector.isEmpty()) {
						collector.undo(java.util.Collections.emptyList(), java.util.Collections.emptyList(),
								triggeredActionsForCollector);
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	@Override
	public void removeOutOfTimelineTriggeredActions() {
		if (this._triggeredActionsHandler != null) {
			// Drops the out-of-timeline actions for each known collector without undoing them.
			for (IMDFUndoActionsCollector collector : _collectors) {
				this._triggeredActionsHandler.removeOutOfTimelineTriggeredActions(collector);
			}
		}
	}

	@Override
	public void removeOutOfTimelineMarkOfTriggeredActions() {
		if (this._triggeredActionsHandler != null) {
			// Keeps the actions but clears their out-of-timeline mark, so they return to normal
			// undo and redo.
			for (IMDFUndoActionsCollector collector : _collectors) {
				this._triggeredActionsHandler.clearDISyncMark(collector);
			}
		}
	}

	/**
	 * @return the id
	 */
	@Override
	public String getId() {
		return _undoUuid;
	}

	@Override
	public void transferUndoActions(ITriggeredActionContainer undoActionTarget, IMDFUndoActionsCollector collector) {
		// Children transfer first, so nested composites pass their actions on before this
		// composite's own actions are added.
		for (IUndoableOperation op : _operations.getOperations()) {
			if (op instanceof ITransferUndoActions) {
				((ITransferUndoActions) op).transferUndoActions(undoActionTarget, collector);
			}
		}

		// This composite's actions for the collector are removed here and appended to the target
		// as non-diagram actions, so they are no longer undone or redone by this composite.
		List<MDFUndoableAction> list = removeTriggeredActions(collector);
		undoActionTarget.addTriggeredActions(collector, list, false);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Only the String adapter is supported; it gives the class name, a colon and the label.
		// Every other type gives null.
		if (String.class == adapter) {
			return getClass().getName() + ":" + getLabel();
		}
		return null;
	}

	/**
	 * Sums the children's weights. For example, two ordinary children and one ultra-short child
	 * give 100 + 100 + 1 = 201, and an empty composite gives 0.
	 */
	int calculateTickSize() {
		int result = 0;
		for (IUndoableOperation op : _operations.getOperations()) {
			result += getTickCountOfOperation(op);
		}
		return result;
	}

	static int getTickCountOfOperation(IUndoableOperation op) {
		// Composites are checked first, so a nested composite counts by its own children even if
		// it is also marked as ultra-short.
		if (op instanceof CompositeOperation) {
			return ((CompositeOperation) op).calculateTickSize();
		} else if (op instanceof IUltraShortRunningOperation) {
			return TICKS_OF_ULTRA_SHORT_OPERATION;
		} else {
			return TICKS_OF_NORMAL_OPERATION;
		}
	}

	/**
	 * Depth-first search: true if any child, at any nesting depth under composite children, is an
	 * ILongRunningOperation.
	 */
	boolean containsLongRunningOperation() {
		for (IUndoableOperation op : _operations.getOperations()) {
			if (op instanceof ILongRunningOperation)
				return true;
			else if (op instanceof CompositeOperation) {
				if (((CompositeOperation) op).containsLongRunningOperation())
					return true;
			}
		}
		return false;
	}

	private static boolean operationFailed(IStatus result) {
		// IStatus.WARNING is lower than ERROR and CANCEL, so warnings, errors and cancellations
		// all count as failures.
		if (result.getSeverity() >= IStatus.WARNING)
			return true;
		return false;
	}

	/**
	 * The execute path uses isOK, so INFO and WARNING statuses both lead to ERROR here.
	 */
	private void switchOperationState(IStatus status) {
		if (status.isOK())
			switchOperationState(OperationState.EXECUTED, status);
		else
			switchOperationState(OperationState.ERROR, status);
	}
}
