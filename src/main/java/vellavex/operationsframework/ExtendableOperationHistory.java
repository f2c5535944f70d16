/*
 * Serves as the process-wide Eclipse operation history, an OSGi component that keeps per-context
 * undo and redo lists. execute counts nesting depth per undo context and may run a pre-operation.
 * It then checks authority, wraps the operation with provider pre- and post-operations, asks
 * approvers and interactions, and runs it inside per-repository lock scopes with delta-model save
 * points; only successful top-level operations reach the undo list through add. undo and redo move
 * operations between the lists, or roll a busy context back to its last nested save point. A
 * thread-local open composite collects operations between openOperation and closeOperation, and
 * dispatched callables wait until no context is busy.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.operations.Messages;
import vellavex.auth.log.ExtendedOperationAuthorityAccess;
import vellavex.auth.log.IAuthorityLogger;
import vellavex.deltamodel.IDeltaModel;
import vellavex.log.Log;
import vellavex.log.handler.IErrorHandler;
import vellavex.log.handler.IThrowableProcessor;
import vellavex.mdf.filesupport.undo.IFileBackupClearingUndoableAction;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.operationsframework.concurrency.IResourceLocking;
import vellavex.operationsframework.mdf.ITransferUndoActions;
import vellavex.operationsframework.mdf.ITriggeredActionContainer;
import vellavex.operationsframework.mdf.OutOfTimelineTriggeredActionsCollectingSubstituteOperation;
import vellavex.operationsframework.mdf.OutOfTimelineUtil;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.AutoExtendedCompositeOperation;
import vellavex.operationsframework.operations.CompositeOperation;
import vellavex.operationsframework.operations.ICollectingCompositeOperation;
import vellavex.operationsframework.operations.IDisabledActionLoggingOperation;
import vellavex.operationsframework.operations.IInteractable;
import vellavex.operationsframework.operations.IInteractionResult;
import vellavex.operationsframework.operations.INotExtendableOperation;
import vellavex.operationsframework.operations.IOperationContainer;
import vellavex.operationsframework.operations.IPreOperationDefiningOperation;
import vellavex.operationsframework.operations.IRegisterableOperation;
import vellavex.operationsframework.operations.IUndoableOperationWithStatus;
import vellavex.operationsframework.operations.LockDependentOperationUtils;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ExceptionExposingFutureTask;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.IdentifiableStatusUtil;

import com.itiv.generalStore.model.ContextRegistry;
import com.itiv.generalStore.model.IAddOnContext;
import com.itiv.generalStore.model.IContext;
import com.itiv.generalStore.utilities.GNullProgressMonitor;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicClassMembers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IAdvancedUndoableOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationApprover;
import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.LinearUndoEnforcer;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.commands.operations.OperationStatus;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector.SavePoint;
import ru.novosoft.mdf.ext.undo.IWorkbenchRestarter;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import ru.novosoft.mdf.impl.INeutralChangeDetectionService;

import vi.concurrency.api.runnables.migration.ILock;
import vi.concurrency.api.runnables.migration.ILockableResource;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.facade.Monitoring;
import vi.monitoring.nodsl.base.pmon.PmonConstants;
import vi.status.nodsl.base.IResultStatus;
import vi.status.nodsl.base.exception.StatusException;
import vi.testenv.nodsl.base.util.info.TestRunInfo;

@Component
@Keep
@KeepPublicClassMembers
@SuppressWarnings("restriction")
public class ExtendableOperationHistory
		implements
		IOperationHistory,
		ICollectingOperationHistory,
		ISchedulingOperationHistory,
		ILockableResource,
		IOutOfTimelineOperationHistory,
		IOperationHistoryLogger
{
	/**
	 * Returned by checkOperationAuthority when no authority provider is bound or the provider
	 * denies the operation. As an ERROR status it stops execution before the operation is extended
	 * or run.
	 */
	private static final IStatus OPERATION_NO_PERMISSION_STATUS = new OperationStatus(IStatus.ERROR,
																						"vellavex.operationsframework", //$NON-NLS-1$
																						OperationStatus.OPERATION_INVALID,
																						Messages.getString("ExtendableOperationHistory.operation.permission"), null); //$NON-NLS-1$

	/**
	 * Limit used by getLimit for any context without an entry in _limits. Because checkUndoLimit
	 * and checkRedoLimit trim to limit - 1 before an append, a context with this default holds 20
	 * operations per list after the append.
	 */
	private static final int DEFAULT_LIMIT = 20;

	/**
	 * Identity-compared approvers asked before execute, undo and redo. activate adds a
	 * LinearUndoEnforcer, which refuses undo or redo of anything but the newest operation in all
	 * of its contexts.
	 */
	private final ListenerList<IOperationApprover> _approvers = new ListenerList<>(ListenerList.IDENTITY);
	/**
	 * Per-context history limits set by setLimit; getLimit reads this map without holding a
	 * history lock. dispose with flushContext removes an entry, so that context falls back to
	 * DEFAULT_LIMIT.
	 */
	private final Map<IUndoContext, Integer> _limits = Collections.synchronizedMap(new HashMap<IUndoContext, Integer>());

	/**
	 * Listeners that receive every OperationHistoryEvent; bound dynamically as OSGi services
	 * through addOperationHistoryListener and removed through removeOperationHistoryListener.
	 */
	private final ListenerList<IOperationHistoryListener> _listeners = new ListenerList<>(ListenerList.IDENTITY);

	/**
	 * Redo entries, oldest first: redo picks the last element that has the requested context. The
	 * synchronized wrapper only protects single calls, so every scan-then-modify sequence also
	 * holds _undoRedoHistoryLock.
	 */
	private final List<IUndoableOperation> _redoList = Collections.synchronizedList(new ArrayList<IUndoableOperation>());
	/**
	 * Undo entries, oldest first, with the same ordering and locking rules as _redoList. doUndo
	 * and doRedo move an operation between the two lists inside one _undoRedoHistoryLock block.
	 */
	private final List<IUndoableOperation> _undoList = Collections.synchronizedList(new ArrayList<IUndoableOperation>());

	/**
	 * Guards compound reads and edits of both lists, such as filtering, limit trimming and moves
	 * between them. Java monitors are reentrant, so filter may be called from code that already
	 * holds it.
	 */
	private final Object _undoRedoHistoryLock = new Object();
	/**
	 * Serialises the public undo and redo entry points against each other; undoOperation and
	 * redoOperation do not take it.
	 */
	private final Object _undoRedoLock = new Object();

	/**
	 * The composite opened by openOperation on the current thread. Each thread sees only its own,
	 * so operations running on other threads are not collected into it; reads and changes happen
	 * under _openCompositeLock.
	 */
	protected final ThreadLocal<ICompositeOperation> _openComposite = new ThreadLocal<>();
	private final Object _openCompositeLock = new Object();

	/**
	 * Tracks repositories that still need locking or checkout for an operation and the mapping
	 * from original to extended operations. The entries for an original operation are dropped at
	 * the end of internalExecuteWithPmon.
	 */
	private final RepositoryInfo _repositoryInfo = new RepositoryInfo();

	/**
	 * Current operation per thread. Every writer saves the previous value and restores it
	 * afterwards, so a nested execute, undo or redo on the same thread leaves the outer operation
	 * registered again when it returns. isOpenLock and isLegalRecursion read it.
	 */
	private final OperationThreadMap _operationPerThreadMap = new OperationThreadMap();

	/**
	 * Per context, the last nested operation that succeeded while an outer one still runs,
	 * together with the collector and the save point taken before it. This lets doUndo undo just
	 * that nested step. A top-level execute, closeOperation and doUndo clear the entries.
	 */
	private final Map<IUndoContext, Pair<IUndoableOperation, Pair<IMDFUndoActionsCollector, SavePoint>>> _lastSuccessfulNestedOperation = new HashMap<>();

	/**
	 * Contexts currently inside doUndo or doRedo. execute refuses to start on them, and
	 * undoOutOfTimelineTriggeredActionsOfCurrentOperation uses them to tell undo from redo; each
	 * set serves as its own monitor.
	 */
	private final Set<IUndoContext> _contextIsUndoing = new HashSet<>();
	private final Set<IUndoContext> _contextIsRedoing = new HashSet<>();
	/**
	 * One out-of-timeline substitute container per context, created lazily by addDummyOperation.
	 * flushRedo of the context drops it, and the redo-time handling removes and disposes it.
	 */
	private final Map<IUndoContext, ITriggeredActionContainer> _triggeredActionsDummyOperations = new HashMap<>();

	/**
	 * Gains one entry for each execute, undo, redo or revert recorded through
	 * addOperationHistoryLoggingEntry; getOperationHistoryLoggingEntries hands out this live list.
	 */
	private List<OperationHistoryLoggingEntry> _operationHistoryLoggingEntries = new ArrayList<>();

	/**
	 * Registers this instance with OperationHistoryFactory so that code asking the factory gets
	 * this history. The identity check detects that the factory already held another history,
	 * which is reported as an error.
	 */
	public ExtendableOperationHistory()
	{
		OperationHistoryFactory.setOperationHistory(this);
		if(this != OperationHistoryFactory.getOperationHistory())
		{
			Log.errorMessage("Operation-History has been already set. Extensions for ModelOperations won't work!"); //$NON-NLS-1$
		}
	}

	/**
	 * Stores an executed operation in the undo history or hands it elsewhere. Invisible operations
	 * pass their triggered actions to the previous undo entry. Operations arriving while this
	 * thread has another composite open go into that composite. All others are trimmed to the
	 * context limits and appended. Before appending, the newest earlier entry of each context
	 * loses the out-of-timeline mark on its triggered actions.
	 */
	@Override
	public void add(IUndoableOperation operation)
	{
		Assert.isNotNull(operation);

		boolean addOperation = false;
		// Only visible operations that can still be undone are appended. A visible but
		// non-undoable operation still goes through the limit and mark handling below without
		// being stored.
		if(!OperationUtil.isInvisibleUndoOperation(operation) && operation.canUndo())
		{
			addOperation = true;
		}

		// The delta-model save point is finished before any early return, so it is closed even
		// when the operation ends up in a composite or is not stored at all.
		finishSavePointInDeltaModels(operation);

		// Invisible operations are not appended here; their triggered undo actions are moved to
		// the newest undo entry that shares a context instead.
		if(!addOperation && OperationUtil.isInvisibleUndoOperation(operation))
		{
			addTriggeredActionsToPreviousOperation(operation);
			return;
		}

		synchronized(_openCompositeLock)
		{
			// A different composite open on this thread absorbs the operation. The composite
			// itself passes this check when closeOperation hands it to add.
			if(_openComposite.get() != null && _openComposite.get() != operation)
			{
				for(IUndoContext undoContext : operation.getContexts())
				{
					// Seeds a recursion count of 1 only for contexts without one, so an existing
					// count from a running operation is left unchanged.
					_recursionCountPerContext.putIfAbsent(undoContext, 1);
				}
				_openComposite.get().add(operation);
				return;
			}
		}
		// checkUndoLimit removes contexts whose limit is zero. When none remain, the operation
		// cannot be kept and is disposed in the else branch.
		if(checkUndoLimit(operation))
		{
			synchronized(_undoRedoHistoryLock)
			{
				if(!_undoList.isEmpty())
				{
					for(IUndoContext undoContext : operation.getContexts())
					{
						// Walks from newest to oldest and stops at the first entry with the
						// context, so only the immediately preceding operation of each context
						// loses its out-of-timeline mark.
						for(int i = _undoList.size() - 1; i >= 0; i--)
						{
							IUndoableOperation previousOperation = _undoList.get(i);
							if(!previousOperation.hasContext(undoContext))
							{
								continue;
							}
							if(previousOperation instanceof ITriggeredActionContainer)
							{
								((ITriggeredActionContainer)previousOperation).removeOutOfTimelineMarkOfTriggeredActions();
							}
							break;
						}
					}
				}

				if(addOperation)
				{
					_undoList.add(operation);
				}
			}
			// Listeners hear OPERATION_ADDED outside the history lock, and only for operations
			// that were actually appended.
			if(addOperation)
			{
				notifyAdd(operation);
			}

		}
		else
		{
			operation.dispose();
		}
	}

	/**
	 * For each context backed by an undo-actions collector, looks up the newest undo entry
	 * containing the same context. If that entry is a triggered-action container, the invisible
	 * operation transfers its undo actions into it with that collector. Operations that are not
	 * ITransferUndoActions contribute nothing.
	 */
	private void addTriggeredActionsToPreviousOperation(IUndoableOperation operation)
	{

		if(!(operation instanceof ITransferUndoActions))
		{
			return;
		}

		for(IUndoContext undoContext : operation.getContexts())
		{
			IMDFUndoActionsCollector undoActionsCollector = OperationUtil.extractUndoActionsCollectorFromUndoContext(undoContext);
			if(undoActionsCollector == null)
			{
				continue;
			}
			for(int i = _undoList.size() - 1; i >= 0; i--)
			{
				IUndoableOperation previousOperation = _undoList.get(i);
				if(OperationUtil.containsSameContext(previousOperation, undoContext))
				{
					if(previousOperation instanceof ITriggeredActionContainer)
					{
						((ITransferUndoActions)operation).transferUndoActions((ITriggeredActionContainer)previousOperation, undoActionsCollector);
					}
					// Only the newest matching entry is considered; if it is not a container, the
					// actions are not moved further back.
					break;
				}
			}

		}
	}

	@Override
	public void addOperationApprover(IOperationApprover approver)
	{
		_approvers.add(approver);
	}

	@Override
	@Reference(
				cardinality = ReferenceCardinality.MULTIPLE,
				unbind = "removeOperationHistoryListener",
				policy = ReferencePolicy.DYNAMIC)
	public void addOperationHistoryListener(IOperationHistoryListener listener)
	{
		_listeners.add(listener);
	}

	@Override
	public boolean canRedo(IUndoContext context)
	{
		IUndoableOperation operation = getRedoOperation(context);
		if((operation != null) && operation.canRedo())
		{
			return true;
		}
		return false;
	}

	/**
	 * While queued dispatches are being run, any operation found for the context counts as
	 * undoable without asking the operation. Otherwise the operation's own canUndo decides.
	 */
	@Override
	public boolean canUndo(IUndoContext context)
	{

		IUndoableOperation operation = getUndoOperation(context);

		if(operation != null)
		{
			synchronized(_recursionSync)
			{
				if(_executingDispatches)
				{
					return true;
				}
			}
		}

		if((operation != null) && operation.canUndo())
		{
			return true;
		}
		return false;
	}

	/*
	 * Private method used to remove excess items in the redo stack. Items are removed in least-
	 * recently-used order - the first elements of the stack. Only operations with the given
	 * context are removed. A context with a limit of zero is removed from the operation.
	 *
	 * @param operation
	 * @return boolean whether the operation still has a context
	 */
	private boolean checkRedoLimit(IUndoableOperation operation)
	{
		// Trimming to limit - 1 leaves room for the operation the caller appends next. For
		// example, with a limit of 20 and 20 redo entries in the context, the oldest entry is
		// removed, and after the append the context holds 20 again.
		IUndoContext[] contexts = operation.getContexts();
		for(IUndoContext context : contexts)
		{
			int limit = getLimit(context);
			if(limit > 0)
			{
				// Check the redo limit
				forceRedoLimit(context, limit - 1);
			}
			else
			{
				// A limit of zero does not allow any history
				operation.removeContext(context);
			}
		}
		// Contexts may have been removed just above, so the array is fetched again instead of
		// reusing contexts.
		if(operation.getContexts().length > 0)
		{
			return true;
		}
		return false;
	}

	/*
	 * Private method used to remove excess items in the undo stack. Items are removed in least-
	 * recently-used order - the first elements of the stack. Only operations with the given
	 * context are removed. A context with a limit of zero is removed from the operation.
	 *
	 * @param operation
	 * @return boolean whether operation can be on the undo stack
	 */
	private boolean checkUndoLimit(IUndoableOperation operation)
	{
		// Same trimming as checkRedoLimit, on the undo list. add and doRedo use the return value
		// to decide between appending and disposing the operation.
		IUndoContext[] contexts = operation.getContexts();
		for(IUndoContext context : contexts)
		{
			int limit = getLimit(context);
			if(limit > 0)
			{
				// Check the undo limit
				forceUndoLimit(context, limit - 1);
			}
			else
			{
				// A limit of zero does not allow any history
				operation.removeContext(context);
			}
		}
		if(operation.getContexts().length > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Flushes the undo and/or redo history of the given context. If <code>flushContext</code> is
	 * <code>true</code>, both histories are flushed and the limit of the context is removed.
	 *
	 * @param context
	 *            the undo context to clear; <code>null</code> is ignored.
	 * @param flushUndo
	 *            <code>true</code> to flush the undo operation stack, <code>false</code> otherwise.
	 * @param flushRedo
	 *            <code>true</code> to flush the redo operation stack, <code>false</code> otherwise.
	 * @param flushContext
	 *            <code>true</code> to dispose the given context, false otherwise
	 */
	@Override
	public void dispose(IUndoContext context, boolean flushUndo, boolean flushRedo, boolean flushContext)
	{

		if(context == null)
		{
			return;
		}

		// flushing the context clears undo and redo and removes its limit
		if(flushContext)
		{
			// With flushContext set, the other two flags are ignored. Both lists are flushed,
			// which may also end this thread's open composite on that context, and the limit entry
			// is dropped.
			flushUndo(context);
			flushRedo(context);
			_limits.remove(context);
			return;
		}

		if(flushUndo)
		{
			flushUndo(context);
		}
		if(flushRedo)
		{
			flushRedo(context);
		}
	}

	/*
	 * Private internal method to perform the given redo operation and move it to the undo stack on
	 * success.
	 *
	 * @param monitor
	 * @param info
	 * @param operation
	 * @return a status indicating success or failure
	 * @throws ExecutionException
	 */
	private IStatus doRedo(IProgressMonitor monitor, IAdaptable info, IUndoableOperation operation) throws ExecutionException
	{
		// Redoes an operation already chosen by the caller. Its contexts are marked as redoing
		// under the recursion lock and approvers are asked. The delta model is redone before the
		// operation itself and validated afterwards; only a fully OK result moves the operation to
		// the undo list. A WARNING counts as failure here, and the early failure returns leave the
		// operation in the redo list.
		final IUndoContext[] contexts = operation.getContexts();
		try
		{
			// The running-operation check and the redoing mark happen under one lock, so no
			// execute can start on these contexts in between without assertNotInUndoRedoState
			// rejecting it.
			synchronized(_recursionSync)
			{
				for(final IUndoContext undoContext : contexts)
				{
					if(hasRunningOperationForContext(undoContext))
					{
						throw new ExecutionException(
								"cannot redo operation " + operation + " as there is an operation running"); //$NON-NLS-1$//$NON-NLS-2$
					}
				}
				synchronized(_contextIsRedoing)
				{
					_contextIsRedoing.addAll(Arrays.asList(contexts));
				}
			}

			IStatus status = getRedoApproval(operation, info);
			if(status.isOK())
			{
				notifyAboutToRedo(operation);
				IUndoableOperation outerOperation = null;
				try
				{
					// The thread's previous operation is kept and restored in the finally block,
					// so a redo started inside another operation leaves that operation registered
					// afterwards.
					outerOperation = _operationPerThreadMap.put(Thread.currentThread(), operation);
					// Delta models are moved forward to this operation's save point before the
					// operation's own redo runs.
					redoDeltaModel(operation);
					try
					{
						addOperationHistoryLoggingEntry(operation, OperationHistoryLoggingEntry.EntryType.REDO);
						status = operation.redo(monitor, info);
					}
					catch(ExecutionException | RuntimeException e)
					{
						notifyNotOK(operation);
						return new Status(IStatus.ERROR, "vellavex.operationsframework", "Error during redo", e); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// Unlike execute, a WARNING result counts as a failed redo here.
					if(status.getSeverity() >= IStatus.WARNING)
					{
						notifyNotOK(operation);
						return status;
					}
					status = validateDeltaModel(operation, monitor);
					if(!status.isOK())
					{
						notifyNotOK(operation);
						return status;
					}
				}
				finally
				{
					// Execution notifiers hear the outcome in every case, including the early
					// failure returns above.
					notifyOperationDone(OperationHistoryMode.REDO, operation, status);

					if(outerOperation == null)
					{
						_operationPerThreadMap.remove(Thread.currentThread());
					}
					else
					{
						_operationPerThreadMap.put(Thread.currentThread(), outerOperation);
					}
				}
			}
			// Reached after an approved redo that did not return early, or directly after a
			// refused approval, which is reported as OPERATION_NOT_OK below.
			if(status.isOK())
			{
				// the operation is only kept if it fits within the undo limit
				boolean addedToUndo = true;
				synchronized(_undoRedoHistoryLock)
				{
					removeFromRedoList(operation);
					// The operation moves to the undo list only if one of its contexts still
					// allows history; otherwise it is disposed outside the lock.
					if(checkUndoLimit(operation))
					{
						_undoList.add(operation);
					}
					else
					{
						addedToUndo = false;
					}
				}
				if(!addedToUndo)
				{
					operation.dispose();
				}
				else
				{
					// Closes the redone operation's delta-model save point; invisible operations
					// are skipped.
					finishSavePointForVisibleUndoOperation(operation);
				}
				notifyRedone(operation);
			}
			else
			{
				notifyNotOK(operation, status);
			}
			return status;
		}
		finally
		{
			// Clears the redoing mark however the method ends, including the exception thrown when
			// a context is busy.
			synchronized(_contextIsRedoing)
			{
				_contextIsRedoing.removeAll(Arrays.asList(contexts));
			}
		}
	}

	private void removeFromRedoList(IUndoableOperation operation)
	{
		_redoList.remove(operation);
	}

	/**
	 * Matches an operation against a stored nested operation by identity, or against the direct
	 * children of an AutoExtendedCompositeOperation, which is how extendOperation wraps an
	 * original with provider operations. So asking to undo the original finds the wrapper that
	 * internalExecuteWithPmon stored.
	 */
	private static boolean isSameOperation(IUndoableOperation expectedOperation, IUndoableOperation actualOperation)
	{
		if(expectedOperation == actualOperation)
		{
			return true;
		}


		if(actualOperation instanceof AutoExtendedCompositeOperation)
		{
			for(IUndoableOperation childOperation : ((AutoExtendedCompositeOperation)actualOperation).getOperations())
			{
				if(childOperation == expectedOperation)
				{
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Private internal method to undo the given operation (or the last successful nested
	 * operation) and move it to the redo stack on success. Notifies clients of the outcome.
	 *
	 * @param monitor
	 * @param info
	 * @return a status indicating success or failure
	 * @throws ExecutionException
	 */
	private IStatus doUndo(IProgressMonitor monitor, IAdaptable info, IUndoableOperation originalOperation) throws ExecutionException
	{
		// Undoes an operation chosen by the caller. For contexts with no running operation, the
		// delta model and the operation are undone normally. If any context has a running
		// operation, only the last successful nested operation may be undone: it must match the
		// requested operation, carry a save point, and that save point must still be valid. The
		// undo then rolls each collector back to its save point instead of calling undo.
		final IUndoContext[] contexts = originalOperation.getContexts();
		IUndoableOperation operation = originalOperation;
		boolean hasRunningOperations = false;
		try
		{
			synchronized(_recursionSync)
			{
				for(final IUndoContext undoContext : contexts)
				{
					if(hasRunningOperationForContext(undoContext))
					{
						// Any busy context switches the whole undo to the save-point path below.
						hasRunningOperations = true;
						Pair<IUndoableOperation, Pair<IMDFUndoActionsCollector, SavePoint>> nestedOperation = _lastSuccessfulNestedOperation
								.get(undoContext);
						if(nestedOperation == null)
						{
							String operationToUndo = "operation to undo: " + originalOperation.getLabel(); //$NON-NLS-1$

							String message = "Undo while still executing an operation is not allowed. " + operationToUndo; //$NON-NLS-1$
							throw new IllegalStateException(message);
						}
						else if(!isSameOperation(originalOperation, nestedOperation.getValue1()))
						{
							throw new ExecutionException(
									"cannot undo operation " + operation + " as there is an operation running and nested operation does not match: " + nestedOperation); //$NON-NLS-1$//$NON-NLS-2$
						}
						else
						{
							// The stored nested operation replaces the requested one. It may be
							// the AutoExtendedCompositeOperation wrapping it, and that wrapper is
							// what moves to the redo list.
							operation = nestedOperation.getValue1();
							// A null save point means the nested operation's collector was not
							// executing when it started, so there is nothing to roll back to.
							if(nestedOperation.getValue2() == null)
							{
								throw new ExecutionException(
										"cannot undo operation " + operation + " as there are no save points stored for nested operation"); //$NON-NLS-1$//$NON-NLS-2$
							}

							IMDFUndoActionsCollector undoManager = nestedOperation.getValue2()
									.getValue1();
							SavePoint savePoint = nestedOperation.getValue2()
									.getValue2();

							if(!undoManager.isSavePointValid(savePoint))
							{
								throw new ExecutionException(
										"cannot undo operation " + operation + " as the stored save points are no longer valid for nested operation"); //$NON-NLS-1$//$NON-NLS-2$
							}
						}
					}
				}
				synchronized(_contextIsUndoing)
				{
					_contextIsUndoing.addAll(Arrays.asList(contexts));
				}
			}
			IStatus status = getUndoApproval(operation, info);
			if(!status.isOK())
			{
				notifyNotOK(operation, status);
				return status;
			}

			notifyAboutToUndo(operation);
			IUndoableOperation outerOperation = null;
			try
			{
				outerOperation = _operationPerThreadMap.put(Thread.currentThread(), operation);
				// Save-point path: each context's stored entry is removed and its collector undone
				// back to the save point. Contexts with no entry or no save point are skipped, and
				// the result is OK without calling the operation.
				if(hasRunningOperations)
				{
					//invoke save points restore
					for(final IUndoContext undoContext : contexts)
					{
						Pair<IUndoableOperation, Pair<IMDFUndoActionsCollector, SavePoint>> nestedOperation = _lastSuccessfulNestedOperation
								.remove(undoContext);
						// A context without a running operation may have no entry or no save point.
						if((nestedOperation == null) || (nestedOperation.getValue2() == null))
						{
							continue;
						}

						Pair<IMDFUndoActionsCollector, SavePoint> savePoint = nestedOperation.getValue2();

						IMDFUndoActionsCollector undoManager = savePoint.getValue1();
						undoManager.undoUntilLastSavePoint(savePoint.getValue2());
					}
					status = Status.OK_STATUS;
				}
				else
				{
					// Normal path: delta models are rolled back to the operation's save point, not
					// as a revert, before the operation's own undo. A WARNING or worse counts as
					// failure.
					undoDeltaModel(operation, false);
					addOperationHistoryLoggingEntry(operation, OperationHistoryLoggingEntry.EntryType.UNDO);
					try
					{
						status = operation.undo(monitor, info);
					}
					catch(ExecutionException | RuntimeException e)
					{
						notifyNotOK(originalOperation);
						return new Status(IStatus.ERROR, "vellavex.operationsframework", "Error during undo", e); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if(status.getSeverity() >= IStatus.WARNING)
					{
						notifyNotOK(originalOperation);
						return status;
					}
				}
			}
			finally
			{
				// Notifiers hear the outcome on every path after approval. Stored nested entries
				// are removed for all contexts whether or not the undo succeeded, so the same
				// nested operation cannot be undone through save points a second time.
				notifyOperationDone(OperationHistoryMode.UNDO, originalOperation, status);

				//remove potentially registered last successful save points
				for(final IUndoContext undoContext : contexts)
				{
					_lastSuccessfulNestedOperation.remove(undoContext);
				}

				if(outerOperation == null)
				{
					_operationPerThreadMap.remove(Thread.currentThread());
				}
				else
				{
					_operationPerThreadMap.put(Thread.currentThread(), outerOperation);
				}
			}

			// On success the operation moves from the undo list to the redo list, or is disposed
			// when checkRedoLimit leaves it no context.
			if(status.isOK())
			{
				boolean addedToRedo = true;
				synchronized(_undoRedoHistoryLock)
				{
					_undoList.remove(operation);
					if(checkRedoLimit(operation))
					{
						_redoList.add(operation);
					}
					else
					{
						addedToRedo = false;
					}
				}
				if(!addedToRedo)
				{
					operation.dispose();
				}

				notifyUndone(operation);
				return status;
			}
			notifyNotOK(operation, status);
			return status;
		}
		finally
		{
			synchronized(_contextIsUndoing)
			{
				_contextIsUndoing.removeAll(Arrays.asList(contexts));
			}
		}
	}

	/**
	 *
	 * @param operation
	 * @param isRedo
	 *            - true iff the operation failed while redoing, false if failed while undoing
	 */
	private void handleErrorDuringUndoRedo(IUndoableOperation operation, boolean isRedo, IStatus status)
	{
		// Acts per context when the status is worse than WARNING or the context's collector
		// recorded an exception during undo or redo. Operations exempted by revokeErrorHandling
		// only get a log message and end the loop. Others get their delta model reverted after a
		// failed redo, an OPERATION_NOT_OK event and a model reload request. execute passes
		// OK_STATUS, so there only collector exceptions trigger this, and each affected context
		// may request its own reload.
		for(IUndoContext undoContext : operation.getContexts())
		{
			IMDFUndoActionsCollector undoActionsCollector = OperationUtil.extractUndoActionsCollectorFromUndoContext(undoContext);
			boolean exceptionDuringUndoRedo = (undoActionsCollector != null && undoActionsCollector.getExceptionDuringUndoRedo() != null);
			if(status.getSeverity() <= IStatus.WARNING && !exceptionDuringUndoRedo)
			{
				continue;
			}

			// --- error happened during undo/redo ---
			String operationName = operation.getLabel();
			Log.warning("Operation {0} failed during undo/redo.", operationName); //$NON-NLS-1$

			if(revokeErrorHandling(operation))
			{
				Log.warning("Revoked handling of failed operation {0} because it is not an AbstractModelOperation", //$NON-NLS-1$
							operationName);
				return;
			}
			else
			{
				// Only a failed redo reverts the delta model here; a failed undo does not call
				// undoDeltaModel again.
				if(isRedo)
				{
					undoDeltaModel(operation, true);
				}

				notifyNotOK(operation);
				forceModelReloadAfterUndoRedoFailure(operation);
			}
		}
	}

	/**
	 * Returns true when no model operation is involved. A CompositeOperation is exempt unless at
	 * least one direct child is an AbstractModelOperation; any other operation is exempt unless it
	 * is one itself. For example, a composite of two plain operations is exempt, while a composite
	 * holding one model operation is handled.
	 */
	private static boolean revokeErrorHandling(IUndoableOperation operation)
	{
		boolean retVal = false;
		if(operation instanceof CompositeOperation)
		{
			retVal = true;
			for(IUndoableOperation op : ((CompositeOperation)operation).getOperations())
			{
				if(op instanceof AbstractModelOperation)
				{
					retVal = false;
					break;
				}
			}
		}
		else
		{
			retVal = !(operation instanceof AbstractModelOperation);
		}
		return retVal;
	}

	/**
	 * Restarts the repositories touched by the operation through the bound workbench restarter.
	 * When that optional service is not bound, the need for a reload is only logged as an error.
	 */
	private void forceModelReloadAfterUndoRedoFailure(IUndoableOperation autoExtendedOperation)
	{
		Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(autoExtendedOperation);

		if(_reloadManager.get() != null)
		{
			_reloadManager.get()
					.restart(repositories);
		}
		else
		{
			Log.errorMessage("An error during undo occurred so the model needs to be reloaded, but the model reload service is not available."); //$NON-NLS-1$
		}
	}

	/**
	 * These helpers combine a localized failure text with the clear-cache hint from
	 * getClearCacheMessage; they only build strings.
	 */
	public static String getRedoFailedClearCacheMessage()
	{
		return Messages.getString("ExtendableOperationHistory.operation.redo.failed") + getClearCacheMessage(); //$NON-NLS-1$
	}

	public static String getUndoFailedClearCacheMessage()
	{
		return Messages.getString("ExtendableOperationHistory.operation.undo.failed") + getClearCacheMessage(); //$NON-NLS-1$
	}

	public static String getClearCacheMessage()
	{
		return Messages.getString("ExtendableOperationHistory.clearCache"); //$NON-NLS-1$
	}

	private Iterable<ICustomizableOperationsProvider> getCustomizableOperationsProviders()
	{
		return _operationProviders;
	}

	/**
	 * Asks every bound provider, in binding order, for pre- and post-operations. If any are
	 * returned, the pre-operations, the original and the post-operations are wrapped in that order
	 * into an AutoExtendedCompositeOperation that carries the original's label, UUID and contexts.
	 * An exception from one provider call is logged, and only that list is skipped. For example,
	 * provider A returning pre [p1] and provider B returning post [q1] gives the composite [p1,
	 * original, q1].
	 */
	private IUndoableOperation extendOperation(IUndoableOperation originalOperation)
	{
		//no extension for no extendable operations
		if(originalOperation instanceof INotExtendableOperation)
		{
			// INotExtendableOperation opts out entirely; no provider is asked.
			return originalOperation;
		}

		IUndoableOperation resultOperation = originalOperation;

		List<IUndoableOperation> preOperations = new ArrayList<>();
		List<IUndoableOperation> postOperations = new ArrayList<>();

		for(final ICustomizableOperationsProvider customizableOperationsProvider : getCustomizableOperationsProviders())
		{
			//Pre-Operations
			List<IUndoableOperation> additionalOperations = null;
			try
			{
				additionalOperations = customizableOperationsProvider.getPreOperations(this, originalOperation, originalOperation.getContexts());
			}
			catch(Exception ex)
			{
				Log.logException(Messages.getString("ExtendableOperationHistory.extendOperationPre", ex.getMessage()), ex); //$NON-NLS-1$
			}
			if(additionalOperations != null && !additionalOperations.isEmpty())
			{
				preOperations.addAll(additionalOperations);
			}

			//Post-Operations
			additionalOperations = null;
			try
			{
				additionalOperations = customizableOperationsProvider.getPostOperations(this, originalOperation, originalOperation.getContexts());
			}
			catch(Exception ex)
			{
				Log.logException(Messages.getString("ExtendableOperationHistory.extendOperationPost", ex.getMessage()), ex); //$NON-NLS-1$
			}
			if(additionalOperations != null && !additionalOperations.isEmpty())
			{
				postOperations.addAll(additionalOperations);
			}
		}


		// If we have additional operations
		if(!preOperations.isEmpty() || !postOperations.isEmpty())
		{
			// A transaction UUID registered on the original is copied to the composite and to
			// every registerable pre- and post-operation, so they all share one registration.
			String transactionUUID = null;
			if(originalOperation instanceof IRegisterableOperation)
			{
				transactionUUID = ((IRegisterableOperation)originalOperation).getRegisteredTransactionUUID();
			}

			CompositeOperation compositeOperation = new AutoExtendedCompositeOperation(originalOperation.getLabel(),
																						OperationUtil.getOperationUuid(originalOperation));

			if(transactionUUID != null)
			{
				compositeOperation.setTransactionUUIDToRegister(transactionUUID);
			}

			for(IUndoableOperation preOperation : preOperations)
			{
				compositeOperation.add(preOperation);
				if(preOperation instanceof IRegisterableOperation && transactionUUID != null)
					((IRegisterableOperation)preOperation).setTransactionUUIDToRegister(transactionUUID);
			}

			compositeOperation.add(originalOperation);

			for(IUndoableOperation postOperation : postOperations)
			{
				compositeOperation.add(postOperation);
				if(postOperation instanceof IRegisterableOperation && transactionUUID != null)
					((IRegisterableOperation)postOperation).setTransactionUUIDToRegister(transactionUUID);
			}

			// Copying the original's contexts makes the composite count, lock and enter the undo
			// history under the same contexts.
			for(IUndoContext context : originalOperation.getContexts())
			{
				compositeOperation.addContext(context);
			}

			resultOperation = compositeOperation;
		}

		return resultOperation;
	}

	/**
	 * Monitor for _recursionCountPerContext, _futuresToDispatch and _executingDispatches, and the
	 * object that assertLegalRecursion waits on.
	 */
	private final Object _recursionSync = new Object();
	/**
	 * Nesting depth per undo context. A context is absent when nothing runs on it, because
	 * decrementRecursionCount removes entries that reach zero. execute, openOperation and add seed
	 * or raise the counts.
	 */
	private final Map<IUndoContext, Integer> _recursionCountPerContext = new HashMap<>();
	/**
	 * Callables deferred by dispatch while some context is busy. internalExecuteDispatches swaps
	 * it for a new list each time it drains it.
	 */
	private List<ExceptionExposingFutureTask<?>> _futuresToDispatch = new ArrayList<>();
	/**
	 * True while one thread drains the dispatch queue; during that time new dispatches are queued
	 * and canUndo answers true for any available operation.
	 */
	private boolean _executingDispatches = false;

	private void assertLegalRecursion(IUndoableOperation operationToRun) throws ExecutionException
	{
		// Other threads get up to 30 seconds to finish their operations on shared contexts before
		// this execution is refused.
		final long deadlineMillis = System.currentTimeMillis() + 30000;
		boolean legalRecursion = isLegalRecursion(operationToRun);
		// The wait is a loop, not a one-off check, so another thread's operation on the same
		// context can finish first. Each pass re-evaluates against the current recursion counts.
		// Waiting on _recursionSync releases it while the caller holds it, so that thread can
		// decrement its counts.
		while(!legalRecursion && deadlineMillis > System.currentTimeMillis())
		{
			try
			{
				synchronized(_recursionSync)
				{
					_recursionSync.wait(100);
				}
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new ExecutionException("Interrupted while waiting for other operation to finish");
			}
			legalRecursion = isLegalRecursion(operationToRun);
		}
		// After the timeout, the count of each context, this thread's operation and open
		// composite, and a thread dump are logged before the refusal.
		if(!legalRecursion)
		{
			for(final IUndoContext undoContext : operationToRun.getContexts())
			{
				final Integer recursionCount = _recursionCountPerContext.get(undoContext);
				Log.errorMessage("Legal Recursion check context:{0} recursionCount:{1}", undoContext.getLabel(), recursionCount); //$NON-NLS-1$
			}
			Log.errorMessage("operationForCurrentThread:{0} _openComposite.get():{1}", getOperationForCurrentThread(), _openComposite.get()); //$NON-NLS-1$
			Log.dumpThreads();
			throw new ExecutionException(
					"tried to execute operation while another operation is running in same context. Avoid deadlock."); //$NON-NLS-1$
		}
	}

	/**
	 * An operation may start unless one of its contexts already has a count while the current
	 * thread has neither a registered operation nor an open composite. A thread that is already
	 * running an operation or holds an open composite passes, wherever the count came from. For
	 * example, a context at count 1 blocks an idle thread, but a nested execute on the running
	 * thread passes.
	 */
	private boolean isLegalRecursion(IUndoableOperation operationToRun)
	{
		IUndoContext[] contexts = operationToRun.getContexts();
		IUndoableOperation operationForCurrentThread = getOperationForCurrentThread();
		for(final IUndoContext undoContext : contexts)
		{
			final Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount != null)
				if((operationForCurrentThread == null && _openComposite.get() == null))
				{
					return false;
				}
		}
		return true;
	}

	/**
	 * Adds one nesting level per context, starting at 1 for contexts without an entry; callers
	 * hold _recursionSync.
	 */
	private void incrementRecursionCount(IUndoContext[] contexts)
	{
		for(final IUndoContext undoContext : contexts)
		{
			Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount == null)
			{
				_recursionCountPerContext.put(undoContext, 1);
				continue;
			}
			else
			{
				_recursionCountPerContext.put(undoContext, recursionCount + 1);
			}
		}
	}

	/**
	 * Used before a pre-commit: committing is refused as soon as any of the contexts has a running
	 * operation, at any depth.
	 */
	private void assertNoRecursiveOperation(IUndoContext[] contexts) throws ExecutionException
	{
		for(final IUndoContext undoContext : contexts)
		{
			final Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount != null)
			{
				throw new ExecutionException("tried to execute invalid nested operation."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Decides from the first context that has a count and ignores the rest. After execute's own
	 * increment, a top-level operation sees 1 and a nested one 2 or more. An open composite adds
	 * one level, which shifts the threshold by one. For example, with a composite open, the
	 * composite gives 1, its direct operation reaches 2 and is not recursive, and an operation
	 * nested in that one reaches 3 and is recursive.
	 */
	private boolean isRecursiveOperation(IUndoContext[] contexts)
	{
		for(final IUndoContext undoContext : contexts)
		{
			final Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount != null)
			{
				if(_openComposite.get() != null)
				{
					// An open composite already accounts for one recursion level.
					if(recursionCount > 2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					if(recursionCount > 1)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes one level per context, deletes entries that reach zero, and reports whether none of
	 * the contexts still has a count. A missing entry is logged instead of going negative. Marking
	 * the state afterwards keeps decrementPendingRecursionCount from removing the same level
	 * twice.
	 */
	private boolean decrementRecursionCount(OperationHistoryExecutionState state)
	{
		boolean allZero = true;
		for(final IUndoContext undoContext : state.getContexts())
		{
			final Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount != null)
			{
				int newRecursionCount = recursionCount - 1;
				if(newRecursionCount == 0)
				{
					_recursionCountPerContext.remove(undoContext);
				}
				else
				{
					_recursionCountPerContext.put(undoContext, newRecursionCount);
					allZero = false;
				}
			}
			else
			{
				Log.errorMessageWithStacktrace(false, "unexpected empty recursion-count-entry for context {0}", undoContext); //$NON-NLS-1$
			}
		}
		state.recursionCountDecrementPerformed();
		return allZero;
	}

	/**
	 * Decrements the counts of the given state under the lock, unless internalExecute already did.
	 */
	private void decrementPendingRecursionCount(OperationHistoryExecutionState state)
	{
		if(state.hasPendingRecursionCountDecrement())
		{
			synchronized(_recursionSync)
			{
				decrementRecursionCount(state);
			}
		}
	}

	/**
	 * True when none of the given contexts has a count; callers hold _recursionSync.
	 */
	private boolean areAllRecursionsClosed(final IUndoContext[] contexts)
	{
		for(final IUndoContext undoContext : contexts)
		{
			final Integer recursionCount = _recursionCountPerContext.get(undoContext);
			if(recursionCount != null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True if any given context has a count; an empty argument list gives false. It takes the
	 * recursion lock itself, so callers may or may not already hold it.
	 */
	@Override
	@Deprecated
	public boolean hasRunningOperationForContext(IUndoContext... contexts)
	{
		synchronized(_recursionSync)
		{
			for(IUndoContext undoContext : contexts)
			{
				Integer recursionCount = _recursionCountPerContext.get(undoContext);
				if(recursionCount != null)
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A count above 1 means more than one level is active on the context: a nested operation, or
	 * an operation running inside an open composite.
	 */
	public boolean isInnerOperationRunning(IUndoContext context)
	{
		Integer count = _recursionCountPerContext.get(context);
		if((count != null) && (count.intValue() > 1))
		{
			return true;
		}
		return false;
	}

	/**
	 * Public entry for running an operation. Contexts are extended first and a pre-commit may run.
	 * The recursion count is raised under the lock after the legality check, and the operation
	 * runs either behind a pre-operation or alone. The finally block balances the count if
	 * internalExecute did not, switches repositories to full read-only mode when the status asks
	 * for it, drains queued dispatches and checks for collector errors.
	 */
	@Override
	public IStatus execute(IUndoableOperation originalOperation, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// May add the undo manager of an original context for add-on contexts, so the rest of
		// execute counts and locks under both.
		IUndoContext[] contexts = extendContexts(originalOperation);

		_repositoryInfo.checkForInvalidCall(originalOperation);
		// Runs before recursion counting and only when no context has a running operation; a
		// refused commit ends execute with its status.
		IStatus status = checkAndExecuteRequiredPreCommit(originalOperation);
		if(!status.isOK())
		{
			return status;
		}

		IErrorHandler errorHandler = _errorHandler.get();
		if(errorHandler != null)
		{
			// Enables bug report logging depending on the configured log level.
			errorHandler.enableLoggingByLogLevel(System.getProperty("enableCreateBugReportOnOperationFailures")); //$NON-NLS-1$
		}

		// Starts as invalid, so the finally block treats an exception thrown below as a failed
		// run.
		status = IOperationHistory.OPERATION_INVALID_STATUS;
		// 1000 ticks in total: a pre-operation takes its own progress size, then
		// executeOriginalOperation resets the remaining work to 700 and hands all of it to the
		// original.
		SubMonitor submonitor = SubMonitor.convert(monitor, 1000);

		// The first check waits without holding _recursionSync. The second, inside the lock,
		// repeats it together with the increment, because another thread may have started in
		// between.
		assertLegalRecursion(originalOperation);

		// The state carries the contexts and records whether this level's decrement has already
		// been done.
		OperationHistoryExecutionState state = new OperationHistoryExecutionState(contexts);
		try
		{
			synchronized(_recursionSync)
			{
				assertLegalRecursion(originalOperation);
				incrementRecursionCount(contexts);
				// Checked after the increment and inside the lock, so a concurrent doUndo or
				// doRedo on these contexts is either seen here or sees this count.
				assertNotInUndoRedoState(contexts);
			}

			Optional<IUndoableOperation> preOperationOptional = createPreOperation(originalOperation, contexts);
			if(preOperationOptional.isPresent())
			{
				status = executeWithPreOperation(preOperationOptional.get(), originalOperation, state, info, submonitor);
			}
			else
			{
				status = executeOriginalOperation(originalOperation, state, info, submonitor);
			}
			return status;
		}
		finally
		{
			// Balances the increment when internalExecute returned before its own finally block,
			// for instance on a denied authority or a failed canExecute.
			decrementPendingRecursionCount(state);

			if(!status.isOK())
			{
				final String SWITCH_READ_ONLY_VALUE = "switchReadOnly";
				// An identifiable status tagged switchReadOnly inside a failed result switches
				// every repository of the operation to full read-only mode.
				if(IdentifiableStatusUtil.containsStatus(status, SWITCH_READ_ONLY_VALUE))
				{
					OperationUtil.getRepositories(originalOperation)
							.forEach(outermost -> ((IInternalMDFOutermostPackage)outermost).enableFullReadOnlyMode());
				}
			}

			// Queued callables run only after the count is back down; internalExecuteDispatches
			// decides whether this call actually drains them.
			executeDispatches(contexts, originalOperation);
			// With an OK status, only an exception recorded by a context's collector triggers
			// reload handling.
			handleErrorDuringUndoRedo(originalOperation, false, Status.OK_STATUS);
		}
	}

	/**
	 * This is the only place that holds both sets' monitors, taking the undoing set first and the
	 * redoing set second.
	 */
	private void assertNotInUndoRedoState(IUndoContext[] contexts) throws ExecutionException
	{
		synchronized(_contextIsUndoing)
		{
			synchronized(_contextIsRedoing)
			{
				for(IUndoContext undoContext : contexts)
				{
					if(_contextIsUndoing.contains(undoContext) || _contextIsRedoing.contains(undoContext))
					{
						throw new ExecutionException(
								"tried to execute operation while undo/redo is applied on the same context: " + undoContext); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * The pre-operation gets an extra recursion level of its own, balanced by the decrement inside
	 * its internalExecute through the separate state, or here when internalExecute returns before
	 * it (pre-operation denied, not executable, or its interaction cancelled).
	 */
	private IStatus executeWithPreOperation(IUndoableOperation preOperation, IUndoableOperation originalOperation, OperationHistoryExecutionState state, IAdaptable info, SubMonitor submonitor) throws ExecutionException
	{
		// The progress share for the pre-operation comes from the original operation, which
		// createPreOperation has confirmed to be an IPreOperationDefiningOperation.
		int progressSize = ((IPreOperationDefiningOperation)originalOperation).getPreOperationProgressSize();

		// Example: a top-level execute raised the count to 1, and this extra level makes 2. The
		// pre-operation's internalExecute therefore sees itself as recursive, is not added to the
		// undo list on its own, and reports errors as exceptions. Its decrement brings the count
		// back to 1, so the original then runs as a top-level operation.
		synchronized(_recursionSync)
		{
			incrementRecursionCount(state.getContexts());
		}

		// A separate state, so the pre-operation's decrement does not mark the original's level as
		// done.
		OperationHistoryExecutionState preOperationState = new OperationHistoryExecutionState(state.getContexts());
		IStatus preOperationStatus;
		try
		{
			preOperationStatus = internalExecute(preOperation, preOperationState,
					submonitor.split(progressSize),
					info);
		}
		finally
		{
			decrementPendingRecursionCount(preOperationState);
		}
		// A failed pre-operation stops here, and the original operation is not run.
		if(!preOperationStatus.isOK())
		{
			return preOperationStatus;
		}

		IStatus status = executeOriginalOperation(originalOperation, state, info, submonitor);
		// If the original fails, the pre-operation is undone, its delta-model changes are reverted
		// and the redo history of the contexts is flushed. The undo status is only logged, and the
		// original's failure is returned.
		if(!status.isOK())
		{
			IStatus undoStatus = preOperation.undo(new NullProgressMonitor(), info);

			undoDeltaModel(preOperation, true);
			flushRedo(state.getContexts());

			Log.logIfNotOK(undoStatus);
		}
		return status;
	}

	/**
	 * Sets the remaining work to 700 ticks and hands all of it to internalExecute.
	 */
	private IStatus executeOriginalOperation(IUndoableOperation originalOperation, OperationHistoryExecutionState state, IAdaptable info, SubMonitor submonitor) throws ExecutionException
	{
		final int originalProgressSize = 700;
		submonitor.setWorkRemaining(originalProgressSize);
		return internalExecute(originalOperation, state, submonitor.split(originalProgressSize), info);
	}

	/**
	 * For each context backed by an undo-actions collector, finds the registry context of its
	 * repository. If that is an add-on context whose original context is registered, the original
	 * context's undo manager is added to the operation. The loop runs over the array fetched at
	 * the start, so added contexts are not examined again, but the returned array includes them.
	 */
	private static IUndoContext[] extendContexts(final IUndoableOperation originalOperation)
	{
		for(final IUndoContext iUndoContext : originalOperation.getContexts())
		{
			IMDFUndoActionsCollector undoActionsCollector = OperationUtil.extractUndoActionsCollectorFromUndoContext(iUndoContext);
			if(undoActionsCollector != null)
			{
				String contextID = MDFContextUtil.getContextID(undoActionsCollector.getRepository());
				IContext context = ContextRegistry.getDefault().getContext(contextID);
				if(context instanceof IAddOnContext)
				{
					String originalContextId = ((IAddOnContext)context).getOriginalContextId();
					IContext originalContext = ContextRegistry.getDefault().getContext(originalContextId);
					if(originalContext != null)
					{
						IOutermostPackage<MDFObject> outermostPackage = originalContext.getOutermostPackage();
						originalOperation.addContext(((MDFOutermostPackage)outermostPackage).getUndoManager());
					}
				}
			}
		}
		return originalOperation.getContexts();
	}

	/**
	 * Checks the operation log for a bug report only when this call actually drained the dispatch
	 * queue.
	 */
	private void executeDispatches(final IUndoContext[] contexts, final IUndoableOperation originalOperation)
	{
		if(internalExecuteDispatches(contexts))
		{
			OperationHistoryBugReportUtil.checkOperationLogByLogLevel(System.getProperty("enableCreateBugReportOnOperationFailures"), //$NON-NLS-1$
																		originalOperation.getClass().getSimpleName());
		}
	}

	/**
	 * Drains queued callables only when none of the given contexts and no other context has a
	 * count, and no other call is draining. The queue is swapped for a fresh list under the lock
	 * and the callables run without it. Callables queued meanwhile are picked up in further rounds
	 * until the queue is empty. A callable's exception is logged and does not stop the others.
	 * Only the draining call returns true.
	 */
	private boolean internalExecuteDispatches(final IUndoContext[] contexts)
	{
		boolean executeDispatches = false;
		boolean isExecuteDispatches = false;
		List<ExceptionExposingFutureTask<?>> futuresToDispatch = null;
		synchronized(_recursionSync)
		{
			executeDispatches = areAllRecursionsClosed(contexts);
			// A call from a callable that an outer drain runs leaves the queue to that drain.
			if(executeDispatches && !hasRunningOperationOnAnyContext() && !_executingDispatches)
			{
				_executingDispatches = true;
				futuresToDispatch = _futuresToDispatch;
				_futuresToDispatch = new ArrayList<>();
				isExecuteDispatches = true;
			}
		}
		try
		{
			while(executeDispatches && futuresToDispatch != null)
			{
				for(final ExceptionExposingFutureTask<?> futureTask : futuresToDispatch)
				{
					futureTask.run();
					if(futureTask.getException() != null)
					{
						Log.logException("Error while dispatching callable", futureTask.getException()); //$NON-NLS-1$
					}
				}
				synchronized(_recursionSync)
				{
					if(_futuresToDispatch.isEmpty())
					{
						executeDispatches = false;
					}
					else
					{
						futuresToDispatch = _futuresToDispatch;
						_futuresToDispatch = new ArrayList<>();
					}
				}
			}
		}
		finally
		{
			// Reset in finally so a throwing callable cannot leave dispatch stuck in deferring
			// mode; only by the call that owns the queue.
			synchronized(_recursionSync)
			{
				if(isExecuteDispatches)
				{
					_executingDispatches = false;
				}
			}
		}
		return isExecuteDispatches;
	}

	/**
	 * Entries are removed when they reach zero, so any present entry with a positive count marks a
	 * running operation.
	 */
	private boolean hasRunningOperationOnAnyContext()
	{
		for(Entry<IUndoContext, Integer> entry : _recursionCountPerContext.entrySet())
		{
			if((entry.getValue() != null) && (entry.getValue() > 0))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the first operation, searching children before their container, that needs a commit
	 * before it runs, and commits it. The commit is refused with an exception if any context
	 * already runs an operation.
	 */
	private IStatus checkAndExecuteRequiredPreCommit(IUndoableOperation originalOperation) throws ExecutionException
	{
		ICommitPreExecutingOperation commitPreExecutingOperation = handleCommitPreExecutingOperations(originalOperation);

		IStatus status = Status.OK_STATUS;
		if(commitPreExecutingOperation != null)
		{
			IUndoContext[] contexts = originalOperation.getContexts();
			assertNoRecursiveOperation(contexts);

			status = commitPreExecutingOperation.commit();
			if(!status.isOK())
			{
				return status;
			}
		}
		return status;
	}

	/**
	 * Runs the callable at once on the calling thread when no context has a count and no drain is
	 * in progress. Otherwise it is queued for internalExecuteDispatches, which runs it once an
	 * execute or closeOperation finds no context busy. Either way, the returned future exposes the
	 * result or the exception, and exceptions are also logged.
	 */
	@Override
	public <T_Result> Future<T_Result> dispatch(Callable<T_Result> callableToDispatch)
	{
		boolean executeDirectly = true;

		ExceptionExposingFutureTask<T_Result> futureTask = new ExceptionExposingFutureTask<T_Result>(callableToDispatch);

		synchronized(_recursionSync)
		{
			if(_executingDispatches || !_recursionCountPerContext.isEmpty())
			{
				executeDirectly = false;
				_futuresToDispatch.add(futureTask);
			}
		}
		if(executeDirectly)
		{
			futureTask.run();
			if(futureTask.getException() != null)
			{
				Log.logException("Error while executing callable", futureTask.getException()); //$NON-NLS-1$
			}
		}
		return futureTask;
	}

	@Override
	public Future<IStatus> dispatch(final IUndoableOperation operation, final IProgressMonitor monitor, final IAdaptable info)
	{
		return dispatch(() -> {
			// Checked when the callable finally runs, not when it is queued. If a context is busy
			// again by then, the result is CANCEL_STATUS and nothing is executed.
			if(!hasRunningOperationForContext(operation.getContexts()))
			{
				return execute(operation, monitor, info);
			}
			else
			{
				return Status.CANCEL_STATUS;
			}
		});
	}

	/**
	 * Runs one operation level: an authority check on the operation as given, extension with
	 * provider operations, canExecute and approvers on the extended operation, interactions, then
	 * the measured execution. Early returns leave the recursion count to the caller's pending
	 * decrement; once execution has started, internalExecuteWithPmon decrements it.
	 */
	private IStatus internalExecute(IUndoableOperation originalOperation, OperationHistoryExecutionState state, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Assert.isNotNull(originalOperation);

		IStatus authorityStatus = checkOperationAuthority(originalOperation);
		if(!authorityStatus.isOK())
		{
			return authorityStatus;
		}

		IUndoableOperation operation = extendOperation(originalOperation);


		IStatus canExecuteStatus = checkCanExecute(operation, info);
		if(!canExecuteStatus.isOK())
		{
			return canExecuteStatus;
		}

		IStatus status = Status.OK_STATUS;

		// Registers the extended operation for this thread until the block ends, then restores
		// whatever was registered before.
		try (ISafeAutoCloseable s = execWithRegisteredOperationThread(operation))
		{
			// Taken after the caller's increment, so the recursion decision reflects this level.
			ExecutionKnowledge executionKnowledge = createExecutionKnowledge(operation);

			// Inside an open composite, the operation is added to it before it runs; if the
			// composite is the operation itself, execution is refused.
			if(executionKnowledge.isOpenComposite())
			{
				status = addToOpenComposite(operation);
				if(!status.isOK())
				{
					return status;
				}
			}

			Map<IUndoableOperation, IInteractionResult> interactionResults = new HashMap<>();

			// Interactive operations, including those nested in containers, ask their questions
			// before anything runs. A cancelled or failed interaction ends execution with its
			// status.
			status = handleInteractiveOperations(operation, interactionResults);
			if((status != null) && !status.isOK())
			{
				return status;
			}
			// Recorded only after the interactions succeeded, and dropped again at the end of
			// internalExecuteWithPmon.
			_repositoryInfo.addMappingOriginalToExtendedOperation(originalOperation, operation);

			IAdaptable adaptable = info;
			// The interaction answers reach the operation through the info adaptable, which wraps
			// the caller's info.
			if(!interactionResults.isEmpty())
			{
				adaptable = new InteractionResultAdapter(interactionResults, adaptable);
			}

			// An operation directly inside an open composite gets no ABOUT_TO_EXECUTE unless the
			// composite passes history events through at once; nested and plain operations get it.
			if(!executionKnowledge.isOpenCompositeNonRecursive() || isOpenCompositeFlushOperationHistoryEvents())
			{
				notifyAboutToExecute(operation);
			}

			// The execution is measured as an operation sampling point, with delta information
			// attached by AddDeltaInfoToSamplingPoint.
			try (MonitoringSamplingPointAutoClosable analyzeHandle = Monitoring.measure(PmonConstants.SamplingPoint.OPERATION);
					ISafeAutoCloseable ac = new AddDeltaInfoToSamplingPoint(analyzeHandle,
							executionKnowledge,
							operation))
			{
				status = internalExecuteWithPmon(originalOperation, state, monitor, operation, executionKnowledge, adaptable);
			}

			return status;
		}
	}

	/**
	 * Executes the extended operation and does the bookkeeping in the finally block. The order
	 * there is: delta-model save points, the recursion decrement, execution notifiers, removal
	 * from a collecting composite on failure, history flushes, done events, and adding successful
	 * top-level operations to the undo list.
	 */
	private IStatus internalExecuteWithPmon(IUndoableOperation originalOperation, OperationHistoryExecutionState state, IProgressMonitor monitor,
			IUndoableOperation operation, ExecutionKnowledge executionKnowledge, IAdaptable adaptable)
			throws ExecutionException
	{
		boolean executionSuccessful = false;
		IStatus status = Status.OK_STATUS;
		Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> savePointsForRecursiveOperation = null;
		try
		{
			// save the undo collector state for recursive operations
			if(executionKnowledge.isRecursive())
			{
				// Nested operations get a save point on every collector that is currently
				// executing, so they can be rolled back alone on failure or undone alone later.
				savePointsForRecursiveOperation = addUndoCollectorSavePoint(operation.getContexts());
			}

			// Opens the delta-model save point keyed by the operation UUID; invisible operations
			// get an invisible one.
			addDeltaModelSavepoint(operation);

			status = wrapExecution(monitor, operation, adaptable);

			// errors of nested operations are propagated as exception
			if(executionKnowledge.isRecursive() && status.getSeverity() == IStatus.ERROR)
			{
				// Turning a nested ERROR into an exception lets the outer operation see it. The
				// exception is caught just below and passes through the throwable processor, which
				// decides whether it propagates.
				throw new ExecutionException("Error executing nested operation", new StatusException(status));
			}

			// INFO and WARNING count as success.
			executionSuccessful = status.getSeverity() <= IStatus.WARNING;
			return status;
		}
		catch(OperationCanceledException e)
		{
			// Cancellation is reported as CANCEL_STATUS rather than as an exception.
			status = Status.CANCEL_STATUS;
			return status;
		}
		catch(Exception e)
		{
			status = handleExceptionDuringInternalExecuteWithPmon(operation, e);
			return status;
		}
		finally
		{
			// Save points are settled before the count drops, while the nesting decision still
			// holds.
			handleSavePointsInDeltaModel(operation, executionKnowledge, executionSuccessful, savePointsForRecursiveOperation);

			// This decrement marks the state, so the caller's decrementPendingRecursionCount does
			// nothing afterwards.
			synchronized(_recursionSync)
			{
				decrementRecursionCount(state);
			}

			notifyOperationDone(OperationHistoryMode.NORMAL, operation, status);

			if(!executionSuccessful)
			{
				removeCompositeOperation(operation);
			}

			// An operation that is not out-of-timeline flushes the redo history of its contexts,
			// and one that cannot be undone flushes their undo history, whether or not it
			// succeeded. Both steps are skipped for an operation directly inside an open
			// composite.
			flushUndoRedo(operation, executionKnowledge);
			handleOperationDone(operation, executionKnowledge, executionSuccessful, status);

			// Only successful top-level operations outside an open composite, or inside one that
			// passes history events through at once, reach add and the undo list. Nested
			// operations stay inside their outer operation.
			if(executionSuccessful)
			{
				// Only add operation on successful execution.
				if(!executionKnowledge.isOpenComposite() || isOpenCompositeFlushOperationHistoryEvents())
				{
					if(!executionKnowledge.isRecursive())
					{
						// only executed if not in recursion;
						add(operation);
					}
				}
			}
			_repositoryInfo.removeRepositories(originalOperation);
		}
	}

	/**
	 * Outside a delaying open composite, the operation gets DONE, or OPERATION_NOT_OK followed by
	 * disposal. Directly inside one, only its delta-model save point is finished, and the
	 * composite reports when it is closed.
	 */
	private void handleOperationDone(IUndoableOperation operation, ExecutionKnowledge executionKnowledge, boolean executionSuccessful, IStatus status)
	{
		if(!executionKnowledge.isOpenCompositeNonRecursive() || isOpenCompositeFlushOperationHistoryEvents())
		{
			handleOpenCompositeOperationDone(operation, executionSuccessful, status);
		}
		else
		{
			finishSavePointForVisibleUndoOperation(operation);
		}
	}

	private void handleOpenCompositeOperationDone(IUndoableOperation operation, boolean executionSuccessful, IStatus status)
	{
		if(executionSuccessful)
		{
			notifyDone(operation);
		}
		else
		{
			notifyNotOK(operation, status);

			// A failed operation is disposed here; add is only called on success, so it never
			// reaches the undo list.
			operation.dispose();
		}
	}

	private void finishSavePointForVisibleUndoOperation(IUndoableOperation operation)
	{
		if(!OperationUtil.isInvisibleUndoOperation(operation))
		{
			finishSavePointInDeltaModels(operation);
		}
	}

	/**
	 * Logs the exception, sends OPERATION_NOT_OK and asks the throwable processor whether to
	 * rethrow. An ExecutionException is rethrown as it is, and anything else is wrapped with the
	 * operation label. Without a rethrow, an ERROR status carrying the exception is returned.
	 */
	private IStatus handleExceptionDuringInternalExecuteWithPmon(IUndoableOperation operation, Exception e) throws ExecutionException
	{
		Log.logException("", e); //$NON-NLS-1$
		IStatus status = new Status(IStatus.ERROR,
									"vellavex.operationsframework", //$NON-NLS-1$
									new StringBuilder("Failed to execute \"").append(operation.getLabel()).append("\"").toString(), //$NON-NLS-1$ //$NON-NLS-2$
									e);
		notifyNotOK(operation);
		boolean rethrow = _throwableProcessor.get()
				.handleThrowable(e);


		ExecutionException exceptionToThrow = new ExecutionException(
				"While executing the operation: " + operation.getLabel() + ", an exception occurred", e);

		if(e instanceof ExecutionException)
		{
			exceptionToThrow = (ExecutionException)e;
		}

		if(rethrow)
		{
			Log.logException(e.getMessage(), e);
			throw exceptionToThrow;
		}
		return status;
	}

	/**
	 * For a nested operation, success finishes the delta-model save point and stores the collector
	 * save points so doUndo can undo this step alone, while failure rolls the collectors back to
	 * them. A top-level operation instead clears the stored nested entries for its contexts.
	 */
	private void handleSavePointsInDeltaModel(IUndoableOperation operation, ExecutionKnowledge executionKnowledge, boolean executionSuccessful,
			Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> savePointsForRecursiveOperation)
	{
		if(executionKnowledge.isRecursive())
		{
			if(executionSuccessful)
			{
				finishSavePointInDeltaModels(operation);
				persistSavePointsForSingleUndoOnNestedOperation(operation, savePointsForRecursiveOperation);
			}
			else
			{
				undoCollectorSavePoints(savePointsForRecursiveOperation);
			}
		}
		else
		{
			cleanupLastSuccessfulNestedOperation(operation.getContexts());
		}
	}

	/**
	 * On failure the operation leaves a collecting composite it was added to; other composite
	 * kinds keep it.
	 */
	private void removeCompositeOperation(IUndoableOperation operation)
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() instanceof ICollectingCompositeOperation)
			{
				_openComposite.get().remove(operation);
			}
		}
	}

	/**
	 * Skipped for operations directly inside an open composite; their history is settled when the
	 * composite closes.
	 */
	private void flushUndoRedo(IUndoableOperation operation, ExecutionKnowledge executionKnowledge)
	{
		if(!executionKnowledge.isOpenCompositeNonRecursive())
		{
			if(needsFlushRedo(operation))
			{
				flushRedo(operation.getContexts());
			}
			if(needsFlushUndo(operation))
			{
				flushUndo(operation.getContexts());
			}
		}
	}

	private IStatus addToOpenComposite(IUndoableOperation operation)
	{
		// an operation must not be added to itself
		if(_openComposite.get() == operation)
		{
			// $JL-EXC$
			Log.trace("Invalid operation");
			return IOperationHistory.OPERATION_INVALID_STATUS;
		}

		_openComposite.get().add(operation);
		return Status.OK_STATUS;
	}

	/**
	 * Snapshot of how this operation runs. It is taken once and used for all later decisions in
	 * internalExecute and its finally blocks.
	 */
	private ExecutionKnowledge createExecutionKnowledge(IUndoableOperation operation)
	{
		boolean recursiveOperation = isRecursiveOperation(operation.getContexts());
		boolean isOpenComposite = false;
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null)
			{
				isOpenComposite = true;
			}
		}
		return new ExecutionKnowledge(recursiveOperation, isOpenComposite);
	}

	/**
	 * Immutable pair of flags. Recursive means nested inside another operation on a shared
	 * context; open composite means this thread has a composite open.
	 */
	static class ExecutionKnowledge
	{
		private boolean _isRecursive;
		private boolean _isOpenComposite;

		public ExecutionKnowledge(boolean isRecursive, boolean isOpenComposite)
		{
			this._isRecursive = isRecursive;
			this._isOpenComposite = isOpenComposite;
		}

		public boolean isRecursive()
		{
			return _isRecursive;
		}

		public boolean isOpenComposite()
		{
			return _isOpenComposite;
		}

		/**
		 * True for the composite's direct children, which leave events, history flushes and
		 * undo-list entries to the composite.
		 */
		public boolean isOpenCompositeNonRecursive()
		{
			if(isOpenComposite() && !isRecursive())
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * The previous registration is captured when the closeable is created, so creating it is what
	 * registers the operation.
	 */
	private ISafeAutoCloseable execWithRegisteredOperationThread(IUndoableOperation operation)
	{
		return new ISafeAutoCloseable()
		{
			IUndoableOperation _outerOperation = _operationPerThreadMap.put(Thread.currentThread(), operation);

			@Override
			public void close()
			{
				if(_outerOperation == null)
				{
					_operationPerThreadMap.remove(Thread.currentThread());
				}
				else
				{
					_operationPerThreadMap.put(Thread.currentThread(), _outerOperation);
				}
			}
		};
	}

	/**
	 * Uses canExecuteWithStatus when available so its reason reaches the caller, and canExecute
	 * otherwise. A throwable from either check goes to the throwable processor and becomes
	 * OPERATION_INVALID_STATUS. Only after these checks are IOperationApprover2 approvers asked.
	 */
	private IStatus checkCanExecute(IUndoableOperation operation, IAdaptable info)
	{
		try
		{
			if(operation instanceof IUndoableOperationWithStatus)
			{
				IStatus canExecuteWithStatus = ((IUndoableOperationWithStatus)operation).canExecuteWithStatus();
				if(!canExecuteWithStatus.isOK())
				{
					return canExecuteWithStatus;
				}
			}
			else if(!operation.canExecute())
			{
				// $JL-EXC$
				return IOperationHistory.OPERATION_INVALID_STATUS;
			}
		}
		catch(Throwable throwable)
		{
			// $JL-EXC$
			_throwableProcessor.get()
					.handleThrowable(throwable);
			return IOperationHistory.OPERATION_INVALID_STATUS;
		}

		// Ask the registered approvers whether the execution may proceed.
		IStatus status = getExecuteApproval(operation, info);
		if(!status.isOK())
		{
			return status;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Reference name of the authority provider binding; locateService uses it with the stored
	 * ServiceReference to fetch the service on each call.
	 */
	private static final String AUTHPROVIDER = "AUTHPROVIDER";
	/**
	 * Set and cleared by the bind and unbind methods; null while no provider is bound.
	 */
	private ServiceReference<IOperationAuthorityProvider> _authorityProvider;

	/**
	 * Operations implementing IDisabledActionLoggingOperation skip both the check and authority
	 * logging. For all others, a missing provider counts as denial, and every bound authority
	 * logger records EXECUTION_DENIED or EXECUTED.
	 */
	private IStatus checkOperationAuthority(IUndoableOperation originalOperation)
	{
		if(!(originalOperation instanceof IDisabledActionLoggingOperation))
		{
			IOperationAuthorityProvider authorityProvider = _componentContext.locateService(AUTHPROVIDER, // $JL-WRAPPED$
					_authorityProvider);
			if(authorityProvider == null || !authorityProvider.hasAuthentication(originalOperation))
			{
				for(IAuthorityLogger authorityLogger : _authorityLoggers)
				{
					authorityLogger.log(originalOperation, ExtendedOperationAuthorityAccess.EXECUTION_DENIED);
				}

				// $JL-EXC$
				Log.trace("Invalid operation class: {0} name: {1} ; provider: {2}", //$NON-NLS-1$
							originalOperation.getClass()
									.getName(),
							originalOperation.getLabel(),
							authorityProvider);
				return OPERATION_NO_PERMISSION_STATUS;
			}

			for(IAuthorityLogger authorityLogger : _authorityLoggers)
			{
				authorityLogger.log(originalOperation, ExtendedOperationAuthorityAccess.EXECUTED);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Redo history survives only operations marked out-of-timeline.
	 */
	private static boolean needsFlushRedo(IUndoableOperation operation)
	{
		return !OutOfTimelineUtil.isOutOfTimelineOperation(operation);
	}

	/**
	 * An operation that cannot be undone clears the undo history of its contexts.
	 */
	private static boolean needsFlushUndo(IUndoableOperation operation)
	{
		return !operation.canUndo();
	}

	/**
	 * Notifiers are copied under the list's lock and called outside it, so a notifier that binds
	 * or unbinds does not disturb the loop.
	 */
	private void notifyOperationDone(OperationHistoryMode operationHistoryMode, IUndoableOperation operation, IStatus result)
	{
		List<IOperationExecutionNotifier> notifiers;
		synchronized(_operationExecutionNotifier)
		{
			notifiers = new ArrayList<>(_operationExecutionNotifier);
		}
		for(IOperationExecutionNotifier operationExecutionNotifier : notifiers)
		{
			operationExecutionNotifier.operationDone(operationHistoryMode, operation, result);
		}
	}

	/**
	 * Depth-first: the children of an IOperationContainer are searched before the container
	 * itself. The first operation whose needCommitBeforeExecutingOperation is true is returned,
	 * and null if there is none.
	 */
	private static ICommitPreExecutingOperation handleCommitPreExecutingOperations(IUndoableOperation operation)
	{
		if(operation instanceof IOperationContainer)
		{
			List<IUndoableOperation> operations = ((IOperationContainer)operation).getOperations();
			for(IUndoableOperation undoableOperation : operations)
			{
				ICommitPreExecutingOperation commitOperation = handleCommitPreExecutingOperations(undoableOperation);
				if(commitOperation != null)
				{
					return commitOperation;
				}
			}
		}

		if(operation instanceof ICommitPreExecutingOperation)
		{
			ICommitPreExecutingOperation commitPreExecutingOperation = (ICommitPreExecutingOperation)operation;
			if(commitPreExecutingOperation.needCommitBeforeExecutingOperation())
			{
				return commitPreExecutingOperation;
			}
		}

		return null;
	}

	private void cleanupLastSuccessfulNestedOperation(IUndoContext[] contexts)
	{
		for(IUndoContext undoContext : contexts)
		{
			_lastSuccessfulNestedOperation.remove(undoContext);
		}
	}

	/**
	 * Stores the operation with its collector save point per context. Contexts whose collector was
	 * not executing get a null save point, which doUndo later refuses.
	 */
	private void persistSavePointsForSingleUndoOnNestedOperation(IUndoableOperation operation,
			Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> savePointsForRecursiveOperation)
	{
		for(final IUndoContext undoContext : operation.getContexts())
		{
			final Pair<IMDFUndoActionsCollector, SavePoint> pair = savePointsForRecursiveOperation.get(undoContext);
			_lastSuccessfulNestedOperation.put(undoContext, new Pair<>(operation, pair));
		}
	}

	/**
	 * Rolls every recorded collector back to its save point, discarding the undo actions of the
	 * failed nested operation.
	 */
	private static void undoCollectorSavePoints(
			Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> savePointsForRecursiveOperation)
	{
		for(Map.Entry<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> savePoint : savePointsForRecursiveOperation
				.entrySet())
		{
			IMDFUndoActionsCollector undoActionsCollector = savePoint.getValue().getValue1();
			undoActionsCollector.undoUntilLastSavePoint(savePoint.getValue()
					.getValue2());
		}
	}

	/**
	 * Only contexts that are collectors currently executing get a save point, so the returned map
	 * may be empty.
	 */
	private static Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> addUndoCollectorSavePoint(IUndoContext[] contexts)
	{
		Map<IUndoContext, Pair<IMDFUndoActionsCollector, SavePoint>> result = new HashMap<>();

		for(IUndoContext undoContext : contexts)
		{
			if(undoContext instanceof IMDFUndoActionsCollector)
			{
				IMDFUndoActionsCollector undoManager = (IMDFUndoActionsCollector)undoContext;
				if(undoManager.isExecuting())
				{
					result.put(undoContext, new Pair<>(undoManager, undoManager.addSavePoint()));
				}
			}
		}
		return result;
	}

	/**
	 * Gives 900 ticks to running the operation inside repository lock scopes and 100 to handling
	 * the result. A null result becomes OPERATION_INVALID_STATUS. A result worse than WARNING is
	 * logged as a revert, and the delta model is rolled back.
	 */
	private IStatus wrapExecution(IProgressMonitor monitor, IUndoableOperation operation, IAdaptable adaptable) throws ExecutionException
	{
		final int firstProgressSize = 900;
		final int secondProgressSize = 100;
		SubMonitor submonitor = SubMonitor.convert(monitor, 1000);
		// internalWrapExecution removes repositories from this collection as it recurses, so it is
		// not reused after the call.
		final Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
		OperationResultWithLockResults executionResult = new OperationResultWithLockResults();
		try
		{
			internalWrapExecution(null, repositories, submonitor.split(firstProgressSize), operation, adaptable, executionResult);

			if(executionResult.getOperationResult() == null)
			{
				Log.errorMessage("Operation {0} does not return a status on execute. Aborting operation.", operation); //$NON-NLS-1$
				executionResult.setOperationResult(IOperationHistory.OPERATION_INVALID_STATUS);
			}

			if((executionResult.getOperationResult() == null) || (executionResult.getOperationResult().getSeverity() > IStatus.WARNING))
			{
				addOperationHistoryLoggingEntry(operation, OperationHistoryLoggingEntry.EntryType.REVERT);
				undoDeltaModel(operation, true);
			}
		}
		catch(RuntimeException e)
		{
			Log.logException(e.getMessage(), e);
			// A runtime exception during a failing run only reverts the delta model. If the
			// operation had already succeeded and a later step threw, the operation is undone
			// inside an operationStarted/operationFinished bracket on each repository and its
			// delta model reverted. The exception is rethrown either way.
			if((executionResult.getOperationResult() == null) || (executionResult.getOperationResult().getSeverity() > IStatus.WARNING))
			{
				undoDeltaModel(operation, true);
			}
			else
			{
				Collection<MDFOutermostPackage> repositoriesToUndo = OperationUtil.getRepositories(operation);
				try
				{
					for(MDFOutermostPackage mdfOutermostPackage : repositoriesToUndo)
					{
						((IInternalMDFOutermostPackage)mdfOutermostPackage).operationStarted();
					}

					operation.undo(submonitor.setWorkRemaining(500).newChild(400), adaptable);
					undoDeltaModel(operation, true);
				}
				finally
				{
					for(MDFOutermostPackage mdfOutermostPackage : repositoriesToUndo)
					{
						((IInternalMDFOutermostPackage)mdfOutermostPackage).operationFinished();
					}
				}
			}
			throw e;

		}
		// SUPPRESS_ISCANCELED keeps a cancel request from interrupting the result handling.
		return handleExecutionResult(executionResult, operation, submonitor.newChild(secondProgressSize, SubMonitor.SUPPRESS_ISCANCELED), adaptable);
	}

	/**
	 * Failed results pass through unchanged. A success is undone if any repository reported a lock
	 * error, and the status from HandleLockErrorCallable is returned. Otherwise a top-level
	 * operation has its delta models validated; if validation fails, the operation is undone and
	 * the validation status returned.
	 */
	private IStatus handleExecutionResult(OperationResultWithLockResults executionResult, IUndoableOperation operation,
			IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException
	{
		SubMonitor subMonitor = SubMonitor.convert(monitor, operation.getLabel(), 80);
		if(executionResult.getOperationResult()
				.getSeverity() <= IStatus.WARNING)
		{
			// lock errors cause the operation to be undone
			if(containsError(executionResult.getLockResults()))
			{
				Log.printInfoText("Lazy locking of operation {0} returned an error, undone operation", operation);

				HandleLockErrorCallable callable = new HandleLockErrorCallable(executionResult, subMonitor.newChild(20));
				return undoOperation(operation, adaptable, subMonitor.newChild(20), callable);
			}
			else
			{
				// Nested operations are validated as part of their outer operation, not here.
				if(!isRecursiveOperation(operation.getContexts()))
				{
					final IStatus status = validateDeltaModel(operation, subMonitor.newChild(20));
					if(!status.isOK())
					{
						undoOperation(operation, adaptable, subMonitor.newChild(20), null);
						return status;
					}
				}
				return executionResult.getOperationResult();
			}
		}
		return executionResult.getOperationResult();
	}

	/**
	 * Brackets the undo with operationStarted and operationFinished on every repository and
	 * records an UNDO log entry. It undoes the operation, reverts its delta models, and returns
	 * the callable's status when one is given, else OK. The operation's own undo status is not
	 * inspected.
	 */
	private IStatus undoOperation(IUndoableOperation operation, IAdaptable adaptable, IProgressMonitor monitor,
			ICallable<IStatus, RuntimeException> execOnUndoCallable) throws ExecutionException
	{
		final Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
		try
		{
			for(MDFOutermostPackage mdfOutermostPackage : repositories)
			{
				((IInternalMDFOutermostPackage)mdfOutermostPackage).operationStarted();
			}

			addOperationHistoryLoggingEntry(operation, OperationHistoryLoggingEntry.EntryType.UNDO);

			operation.undo(monitor, adaptable);
			undoDeltaModel(operation, true);

			IStatus status = Status.OK_STATUS;
			if(execOnUndoCallable != null)
			{
				status = execOnUndoCallable.call();
			}
			return status;
		}
		finally
		{
			for(MDFOutermostPackage mdfOutermostPackage : repositories)
			{
				((IInternalMDFOutermostPackage)mdfOutermostPackage).operationFinished();
			}
		}
	}

	/**
	 * Anything above INFO counts, so a WARNING lock result also causes the undo. For example,
	 * results {A: OK, B: WARNING} give true.
	 */
	private static boolean containsError(Map<MDFOutermostPackage, IStatus> lockResults)
	{
		for(Entry<MDFOutermostPackage, IStatus> entry : lockResults.entrySet())
		{
			if(entry.getValue()
					.getSeverity() > IStatus.INFO)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each level takes one repository off the collection, opens its
	 * ignore-check-in-states-and-locks scope, then recurses; the innermost level runs the
	 * operation. On the way back, each repository is finished in reverse order inside its
	 * still-open scope. For example, with repositories [A, B], A's scope opens, then B's, the
	 * operation runs, B is finished, then A.
	 */
	private void internalWrapExecution(
										IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocksParam,
										final Collection<MDFOutermostPackage> repositories,
										IProgressMonitor monitor,
										IUndoableOperation operation,
										IAdaptable adaptable,
										OperationResultWithLockResults result) throws ExecutionException
	{
		if(repositories.isEmpty())
		{
			addOperationHistoryLoggingEntry(operation, OperationHistoryLoggingEntry.EntryType.EXECUTE);

			result.setOperationResult(operation.execute(monitor, adaptable));
			// The scope passed down is the last repository's. If it recorded locks or checkouts,
			// the operation's repositories are remembered in _repositoryInfo.
			addRepositoryIfLockOrCheckoutNeeded(ignoreCheckInStatesAndLocksParam, operation);
			return;
		}

		Iterator<MDFOutermostPackage> repositoryIterator = repositories.iterator();
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)repositoryIterator.next();
		repositoryIterator.remove();
		try (IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks = getExecWithIgnoreCheckinStatesAndLocks(outermostPackage))
		{

			internalWrapExecution(ignoreCheckInStatesAndLocks, repositories, monitor, operation, adaptable, result);

			// A nested scope gets no finishing or locking here.
			if(ignoreCheckInStatesAndLocks.isNestedExecution())
			{
				// do not lock
				return;
			}

			// Results more severe than an error get no finishing.
			if(result.isSevereThanError())
			{
				return;
			}

			// Feature events are flushed before locking only inside an open composite that does
			// not delay them.
			if(isOpenCompositeFlushFeatureEvents())
			{
				for(MDFOutermostPackage mdfOutermostPackage : OperationUtil.getRepositories(operation))
				{
					((IInternalMDFOutermostPackage)mdfOutermostPackage).flushEvents(monitor);
				}
			}

			// A composite that delays missing modifiable states postpones finishing until it is
			// closed, through finishClosingOperation.
			if(isOpenCompositeDelayedMissingModifiableStates())
			{
				// do not lock
				return;
			}

			internalFinishOperation(monitor, operation, adaptable, result, outermostPackage, ignoreCheckInStatesAndLocks);
		}
	}

	private IExecutionWithIgnoreCheckInStatesAndLocks getExecWithIgnoreCheckinStatesAndLocks(IInternalMDFOutermostPackage outermostPackage)
	{
		return getExecWithIgnoreCheckinStatesAndLocks(outermostPackage, isOpenCompositeDelayedMissingModifiableStates());
	}

	/**
	 * Delaying composites get a wrapper around the repository; otherwise the repository's own
	 * scope is opened.
	 */
	private static IExecutionWithIgnoreCheckInStatesAndLocks getExecWithIgnoreCheckinStatesAndLocks(IInternalMDFOutermostPackage outermostPackage,
			boolean delayedEvents)
	{
		IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks;
		if(delayedEvents)
		{
			ignoreCheckInStatesAndLocks = new ExecutionWithIgnoreCheckInStatesAndLocksWrapper(outermostPackage);
		}
		else
		{
			ignoreCheckInStatesAndLocks = outermostPackage.execWithIgnoreCheckInStatesAndLocks();
		}
		return ignoreCheckInStatesAndLocks;
	}

	/**
	 * Finishes each repository of a closing composite in a fresh scope of the chosen kind, with no
	 * adaptable; the results gather in executionResult.
	 */
	private void recursiveFinishInternal(IProgressMonitor monitor, IUndoableOperation operation, Collection<MDFOutermostPackage> repositories,
			OperationResultWithLockResults executionResult,
			boolean delayedEvents)
	{
		for(MDFOutermostPackage outermost : repositories)
		{
			try (IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks = getExecWithIgnoreCheckinStatesAndLocks((IInternalMDFOutermostPackage)outermost,
					delayedEvents))
			{
				internalFinishOperation(monitor, operation, null, executionResult, (IInternalMDFOutermostPackage)outermost, ignoreCheckInStatesAndLocks);
			}
		}
	}

	/**
	 * Only repositories with an undo manager are finished. In one repository transaction it
	 * revokes neutral changes and, if the scope recorded anything, validates missing states and
	 * takes post-operation locks with a conflict check. The result is stored per repository. Any
	 * exception becomes an ERROR lock result, which handleExecutionResult answers by undoing the
	 * operation.
	 */
	private void internalFinishOperation(IProgressMonitor monitor, IUndoableOperation operation, IAdaptable adaptable,
			OperationResultWithLockResults result,
			final IInternalMDFOutermostPackage outermostPackage,
			IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocks)
	{
		IMDFUndoActionsCollector undoManager = (IMDFUndoActionsCollector)outermostPackage.getUndoManager();

		if(undoManager != null)
		{
			// additional object status flags are considered for undo while finishing; restored afterwards
			int flagsConsideredForUndo = outermostPackage.getObjectStatusFlagConsideredForUndo();

			// Extra object status flags are considered for undo only during finishing; the
			// previous mask is put back in the finally block.
			outermostPackage.addObjectStatusFlagConsideredForUndo(32);
			outermostPackage.addObjectStatusFlagConsideredForUndo(1024);
			outermostPackage.addObjectStatusFlagConsideredForUndo(64);
			outermostPackage.addObjectStatusFlagConsideredForUndo(4);
			outermostPackage.addObjectStatusFlagConsideredForUndo(8192);
			outermostPackage.addObjectStatusFlagConsideredForUndo(8388608);

			try
			{
				IStatus status = (IStatus)outermostPackage.runTransactional(new Callable<IStatus>()
						{
							@Override
							public IStatus call() throws Exception
							{
								// Undo actions produced inside the transaction are collected under
								// an execution id and handled when the closeable closes.
								try (ISafeAutoCloseable s = execWithExecutionPolicy(undoManager, operation))
								{
									revokeNeutralChanges(operation, outermostPackage, outermostPackage.getIgnoreCheckInStatesAndLocksResult());
									// An empty scope leaves nothing to lock or check, so the
									// transaction ends OK after the neutral-change revocation.
									if(ignoreCheckInStatesAndLocks.isEmpty())
									{
										return Status.OK_STATUS;
									}
									ignoreCheckInStatesAndLocks.validateMissingStates();
									return LockDependentOperationUtils.performPostOperationLockWithConflictCheck(operation,
											ignoreCheckInStatesAndLocks,
											outermostPackage.getDB()
													.getContext()
													.getId(),
											monitor);
								}
							}
						}, adaptable);

				result.getLockResults()
						.put(outermostPackage, status);
			}
			catch(Exception e)
			{
				Log.logException("Error executing PostLock. Operation has to be undone.", e); //$NON-NLS-1$
				result.getLockResults()
						.put(outermostPackage,
								new Status(IStatus.ERROR, "vellavex.operationsframework", e.getMessage(), e)); //$NON-NLS-1$
				return;
			}
			finally
			{
				outermostPackage.setObjectStatusFlagConsideredForUndo(flagsConsideredForUndo);
			}
		}
	}

	/**
	 * Starts an execution on the collector when created. On close it stops it and takes the atomic
	 * undo actions recorded since. If there are any, a triggered-action container receives them;
	 * for other operations the undo history of every context is flushed.
	 */
	ISafeAutoCloseable execWithExecutionPolicy(final IMDFUndoActionsCollector undoManager, final IUndoableOperation operation)
	{
		return new ISafeAutoCloseable()
		{
			String _executionId;
			{
				_executionId = undoManager.startExecution(new GNullProgressMonitor());
			}

			@Override
			public void close()
			{
				undoManager.stopExecution();
				List<MDFUndoableAction> undoActions = undoManager.getAndResetAtomicUndoActions(_executionId);
				if(!undoActions.isEmpty())
				{
					if(!(operation instanceof ITriggeredActionContainer))
					{
						for(IUndoContext context : operation.getContexts())
						{
							flushUndo(context);
						}
					}
					else
					{
						((ITriggeredActionContainer)operation).addTriggeredActions(undoManager, undoActions, false);
					}
				}
			}
		};
	}

	/**
	 * Runs only when the scope result asks for neutral-change revocation. The detection service is
	 * held for the duration of the call and gets the repository's delta model, the operation UUID
	 * and the label.
	 */
	void revokeNeutralChanges(IUndoableOperation operation, IInternalMDFOutermostPackage outermostPackage,
			IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocks)
	{
		if(ignoreCheckInStatesAndLocks != null && ignoreCheckInStatesAndLocks.useRevokeNeutralModelChanges())
		{
			try (IShortTermedServiceUse<INeutralChangeDetectionService> serviceUse = new MandatoryOSGiServiceUse<>(getClass(),
					INeutralChangeDetectionService.class))
			{
				INeutralChangeDetectionService service = serviceUse.getService();

				IDeltaModel deltaModel = outermostPackage.getDB()
						.getDeltaModel();

				service.revokeNeutralChanges(ignoreCheckInStatesAndLocks,
						deltaModel,
						outermostPackage,
						OperationUtil.getOperationUuid(operation),
						operation.getLabel());
			}
		}
	}

	/**
	 * True only when this thread's open composite can delay events and delays missing modifiable
	 * states; with no composite open it is false.
	 */
	private boolean isOpenCompositeDelayedMissingModifiableStates()
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() instanceof IDelayedEventsCapableOperation
					&& ((IDelayedEventsCapableOperation)_openComposite.get()).isMissingModifiableStatesDelayed())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for an open composite that can delay events but does not delay feature events;
	 * outside a composite, this check does not ask for any flush.
	 */
	private boolean isOpenCompositeFlushFeatureEvents()
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() instanceof IDelayedEventsCapableOperation
					&& !((IDelayedEventsCapableOperation)_openComposite.get()).isFlushFeatureEventsDelayed())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern for operation history events: true means the composite passes events through at
	 * once.
	 */
	private boolean isOpenCompositeFlushOperationHistoryEvents()
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() instanceof IDelayedEventsCapableOperation
					&& !((IDelayedEventsCapableOperation)_openComposite.get()).isDelayedOperationHistoryEvents())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a non-null scope that recorded locks or checkouts marks the repositories.
	 */
	private void addRepositoryIfLockOrCheckoutNeeded(IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckInStatesAndLocksParam,
			IUndoableOperation operation)
	{
		if((ignoreCheckInStatesAndLocksParam != null) && !ignoreCheckInStatesAndLocksParam.isEmptyLocksAndCheckouts())
		{
			_repositoryInfo.addRepositories(operation);
		}
	}

	/**
	 * Opens a save point in each delta model of the operation under its UUID and label; invisible
	 * operations get an invisible save point. finishSavePointInDeltaModels, undoDeltaModel,
	 * redoDeltaModel and validateDeltaModel later address it by the same UUID.
	 */
	private static void addDeltaModelSavepoint(IUndoableOperation operation)
	{
		boolean invisibleOperation = OperationUtil.isInvisibleUndoOperation(operation);
		for(IDeltaModel deltaModel : OperationUtil.getDeltaModels(operation))
		{
			if(invisibleOperation)
			{
				deltaModel.addInvisibleUndoSavePoint(OperationUtil.getOperationUuid(operation), operation.getLabel());
			}
			else
			{
				deltaModel.addUndoSavePoint(OperationUtil.getOperationUuid(operation), operation.getLabel());
			}

		}
	}

	/**
	 * Rolls each delta model back to the operation's save point. revert is true for failed or
	 * rolled-back executions and false for a regular undo.
	 */
	private static void undoDeltaModel(IUndoableOperation operation, boolean revert)
	{
		for(IDeltaModel deltaModel : OperationUtil.getDeltaModels(operation))
		{
			deltaModel.undoTillSavePoint(OperationUtil.getOperationUuid(operation), revert);
		}
	}

	/**
	 * Moves each delta model forward to the operation's save point, ahead of a redo.
	 */
	public static void redoDeltaModel(IUndoableOperation operation)
	{
		for(IDeltaModel deltaModel : OperationUtil.getDeltaModels(operation))
		{
			deltaModel.redoSavePoint(OperationUtil.getOperationUuid(operation));
		}
	}

	/**
	 * Invisible operations are not validated. The returned MultiStatus takes the most severe child
	 * status, so one failing delta model fails the whole result.
	 */
	private static IStatus validateDeltaModel(IUndoableOperation operation, IProgressMonitor monitor)
	{
		if(OperationUtil.isInvisibleUndoOperation(operation))
		{
			return Status.OK_STATUS;
		}

		MultiStatus retVal = new MultiStatus("vellavex.operationsframework", //$NON-NLS-1$
				IStatus.OK,
				Messages.getString("ExtendableOperationHistory.validateDeltaModel"),
				null);
		Collection<IDeltaModel> deltaModels = OperationUtil.getDeltaModels(operation);

		// One tick per delta model.
		SubMonitor subMonitor = SubMonitor.convert(monitor, deltaModels.size());
		for(IDeltaModel deltaModel : deltaModels)
		{
			final IStatus status = deltaModel.validate(OperationUtil.getOperationUuid(operation));
			retVal.add(status);
			subMonitor.worked(1);
		}
		return retVal;
	}

	private static void finishSavePointInDeltaModels(IUndoableOperation operation)
	{
		for(IDeltaModel deltaModel : OperationUtil.getDeltaModels(operation))
		{
			deltaModel.finishSavePoint(OperationUtil.getOperationUuid(operation));
		}
	}

	/**
	 * Visits the children of containers first, depth-first, then the operation itself, and stops
	 * at the first non-OK result. Successful answers are stored per operation in
	 * interactionResults; a null result from an interaction records nothing.
	 */
	private IStatus handleInteractiveOperations(IUndoableOperation operation, Map<IUndoableOperation, IInteractionResult> interactionResults)
	{
		if(operation instanceof IOperationContainer)
		{
			List<IUndoableOperation> childOperations = ((IOperationContainer)operation).getOperations();
			for(IUndoableOperation iUndoableOperation : childOperations)
			{
				if((iUndoableOperation instanceof IInteractable) || (iUndoableOperation instanceof IOperationContainer))
				{
					IStatus status = handleInteractiveOperations(iUndoableOperation, interactionResults);
					if(!status.isOK())
					{
						return status;
					}
				}
			}
		}

		if(operation instanceof IInteractable)
		{
			IResultStatus<IInteractionResult> resultStatus = null;

			IInteractableOperationExecutor interactableOperationExecutor = _interactableOperationExecutor.get();
			if(interactableOperationExecutor != null)
			{
				resultStatus = interactableOperationExecutor.interact((IInteractable)operation);
			}
			// Without a bound executor, or when the executor reports NO_WORKBENCH_ERROR, the
			// operation interacts by itself and a warning is logged.
			if((interactableOperationExecutor == null)
					|| (resultStatus != null && !resultStatus.isOK() && resultStatus.getCode() == IInteractableOperationExecutor.NO_WORKBENCH_ERROR))
			{
				Log.warning("The IInteractable \"{0}\" was executed without a valid InteractableOperationExecutor!",
							operation);
				resultStatus = ((IInteractable)operation).interact();
			}

			if(resultStatus != null)
			{
				if(resultStatus.isOK())
				{
					IInteractionResult result = resultStatus.getResult();
					interactionResults.put(operation, result);
				}
				else
				{
					return resultStatus;
				}

			}

		}
		return Status.OK_STATUS;
	}

	@Override
	public IUndoableOperation getOperationForCurrentThread()
	{
		return _operationPerThreadMap.get(Thread.currentThread());
	}

	/**
	 * Exposes the per-thread map as OperationThreadMap returns it.
	 */
	public Map<Thread, IUndoableOperation> getOperationPerThread()
	{
		return _operationPerThreadMap.getOperationPerThread();
	}

	/**
	 * Detaches this thread's operation and returns it as an OperationTransaction, or null when
	 * none is registered. Afterwards isOpenLock is false for this thread until pushLock.
	 */
	public ILock pullLock()
	{
		Thread thread = Thread.currentThread();
		IUndoableOperation undoableOperation = _operationPerThreadMap.get(thread);
		if(undoableOperation == null)
			return null;
		_operationPerThreadMap.remove(thread);
		return new OperationTransaction(undoableOperation);
	}

	public void removeLockForCurrentThread()
	{
		_operationPerThreadMap.remove(Thread.currentThread());
	}

	/**
	 * Registers the transaction's operation for the current thread and registers each repository's
	 * transaction UUID again; a null transaction does nothing. The argument is cast to
	 * OperationTransaction, the type pullLock returns.
	 */
	public void pushLock(ILock operationTransaction)
	{
		if(operationTransaction == null)
			return;
		Thread thread = Thread.currentThread();
		_operationPerThreadMap.put(thread, ((OperationTransaction)operationTransaction).getOperation());

		for(Entry<MDFOutermostPackage, String> repositoryWithTransactionUUID : ((OperationTransaction)operationTransaction).getTransactionUUIDPerRepository()
				.entrySet())
		{
			IInternalMDFOutermostPackage repository = (IInternalMDFOutermostPackage)repositoryWithTransactionUUID.getKey();
			repository.registerTransactionUUIDForOperation(repositoryWithTransactionUUID.getValue());
		}
	}

	// Private internal method to filter the given list so only remaining items have the same
	// context
	private List<IUndoableOperation> filter(List<IUndoableOperation> list, IUndoContext context)
	{

		// Keeps the list's order, so the result stays oldest first.
		List<IUndoableOperation> filtered = new ArrayList<>();
		synchronized(_undoRedoHistoryLock)
		{
			for(IUndoableOperation operation : list)
			{
				if(operation.hasContext(context))
				{
					filtered.add(operation);
				}
			}
		}

		return filtered;
	}

	// Private internal method to flush the redo stack for the list
	// of contexts specified by each of the removed operations.
	private void flushRedo(IUndoContext[] contexts)
	{
		for(IUndoContext context : contexts)
		{
			flushRedo(context);
		}
	}

	// Private internal method to flush the undo stack for the list
	// of contexts specified by each of the removed operations.
	private void flushUndo(IUndoContext[] contexts)
	{
		for(IUndoContext context : contexts)
		{
			flushUndo(context);
		}
	}

	// Private internal method to flush the redo stack for the specified
	// context. The operation is expensive because it filters out the set of
	// operations on the redo stack that apply to the specified context,
	// and then iterates through the set to remove them from the stack.
	private void flushRedo(IUndoContext context)
	{
		synchronized(_undoRedoHistoryLock)
		{
			// Also drops the out-of-timeline substitute container of the context.
			_triggeredActionsDummyOperations.remove(context);
			List<IUndoableOperation> filtered = filter(_redoList, context);
			for(IUndoableOperation operation : filtered)
			{
				// Single-context operations, or any operation when the global context is flushed,
				// are removed and disposed after their file-backup-clearing actions are cleared.
				// Multi-context operations only lose the matching contexts and are removed once
				// none remain.
				if(context == IOperationHistory.GLOBAL_UNDO_CONTEXT || operation.getContexts().length == 1)
				{
					flushClearingUndoableActions(operation, context);
					removeFromRedoList(operation);
					internalRemove(operation);
				}
				else
				{
					for(IUndoContext context2 : operation.getContexts())
					{
						if(context2.matches(context))
						{
							operation.removeContext(context2);
						}
					}
					if(operation.getContexts().length == 0)
					{
						removeFromRedoList(operation);
						internalRemove(operation);
					}
				}
			}
		}
	}

	/**
	 * Clears the file backups held by IFileBackupClearingUndoableAction entries of the operation's
	 * model operations, using the context's collector. For a composite, the recursive list of its
	 * model operations replaces the single one. A context without a collector clears nothing.
	 */
	private static void flushClearingUndoableActions(IUndoableOperation operation, IUndoContext context)
	{
		List<AbstractModelOperation> modelOperations = new ArrayList<>();
		if(operation instanceof AbstractModelOperation)
		{
			modelOperations.add((AbstractModelOperation)operation);
		}
		if(operation instanceof CompositeOperation)
		{
			modelOperations = OperationUtil.getOpearationsRecursive(((CompositeOperation)operation).getOperations(), AbstractModelOperation.class);
		}
		for(AbstractModelOperation modelOperation : modelOperations)
		{
			IMDFUndoActionsCollector collector = OperationUtil.extractUndoActionsCollectorFromUndoContext(context);
			if(collector != null)
			{
				List<MDFUndoableAction> actions = modelOperation.getUndoableActions(collector);
				actions.stream()
						.filter(IFileBackupClearingUndoableAction.class::isInstance)
						.map(IFileBackupClearingUndoableAction.class::cast)
						.forEach(IFileBackupClearingUndoableAction::clear);
			}
		}
	}

	// Private internal method to flush the undo stack for the given context.
	// The operation is expensive because it filters out the set of operations
	// on the undo stack that apply to the specified context, and then iterates
	// through the set to remove them from the stack.
	private void flushUndo(IUndoContext context)
	{
		// Besides clearing matching undo entries, ends this thread's open composite when it has
		// only this context or the global context is flushed, and reports it as OPERATION_NOT_OK.
		// A composite with more contexts just loses this one.
		synchronized(_undoRedoHistoryLock)
		{
			removeMatchingOperationsFromUndoList(context);
		}

		// Check for open composites.
		ICompositeOperation endedComposite = null;
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get().hasContext(context))
			{
				// End this open composite if it has no other context.
				if(context == IOperationHistory.GLOBAL_UNDO_CONTEXT || _openComposite.get().getContexts().length == 1)
				{
					endedComposite = _openComposite.get();
					_openComposite.set(null);
				}
				else
				{
					_openComposite.get().removeContext(context);
				}
			}
		}

		// Notify client that we have clobbered the operation.
		if(endedComposite != null)
		{
			notifyNotOK(endedComposite);
		}

		// MDF undo managers are notified after their undo history was flushed.
		if(context instanceof MDFUndoManager)
		{
			((MDFUndoManager)context).notifyFlushUndo();
		}
	}

	/**
	 * Same rules as the redo flush; callers hold _undoRedoHistoryLock.
	 */
	private void removeMatchingOperationsFromUndoList(IUndoContext context)
	{
		List<IUndoableOperation> filtered = filter(_undoList, context);
		for(int i = 0; i < filtered.size(); i++)
		{
			IUndoableOperation operation = filtered.get(i);

			if(context == IOperationHistory.GLOBAL_UNDO_CONTEXT || operation.getContexts().length == 1)
			{
				flushClearingUndoableActions(operation, context);
				_undoList.remove(operation);
				internalRemove(operation);
			}
			else
			{
				for(IUndoContext context2 : operation.getContexts())
				{
					if(context2.matches(context))
					{
						operation.removeContext(context2);
					}
				}
				if(operation.getContexts().length == 0)
				{
					_undoList.remove(operation);
					internalRemove(operation);
				}
			}
		}
	}

	/**
	 * Removes entries oldest first until at most max remain for the context. A multi-context entry
	 * only loses this context, which also takes it out of the count. For example, 22 entries and
	 * max 19 touch the three oldest.
	 */
	private void forceRedoLimit(IUndoContext context, int max)
	{
		synchronized(_undoRedoHistoryLock)
		{
			List<IUndoableOperation> filtered = filter(_redoList, context);
			int size = filtered.size();
			if(size > 0)
			{
				int index = 0;
				while(size > max)
				{
					IUndoableOperation removed = filtered.get(index);
					if(context == IOperationHistory.GLOBAL_UNDO_CONTEXT || removed.getContexts().length == 1)
					{
						removeFromRedoList(removed);
						internalRemove(removed);
					}
					else
					{
						removed.removeContext(context);
					}
					--size;
					++index;
				}
			}
		}
	}

	/**
	 * Same trimming on the undo list. setLimit and replaceOperation pass the limit itself,
	 * checkUndoLimit passes limit - 1.
	 */
	private void forceUndoLimit(IUndoContext context, int max)
	{
		synchronized(_undoRedoHistoryLock)
		{
			List<IUndoableOperation> filtered = filter(_undoList, context);
			int size = filtered.size();
			if(size > 0)
			{
				int index = 0;
				while(size > max)
				{
					IUndoableOperation removed = filtered.get(index);

					if(context == IOperationHistory.GLOBAL_UNDO_CONTEXT || removed.getContexts().length == 1)
					{
						_undoList.remove(removed);
						internalRemove(removed);
					}
					else
					{
						removed.removeContext(context);
					}
					--size;
					++index;
				}
			}
		}
	}

	/**
	 * Contexts without an entry use DEFAULT_LIMIT.
	 */
	@Override
	public int getLimit(IUndoContext context)
	{
		if(!_limits.containsKey(context))
		{
			return DEFAULT_LIMIT;
		}
		return _limits.get(context);
	}

	/*
	 * Private internal method used to determine whether redos should be allowed to proceed. Requests
	 * permission from all clients who have registered as an IOperationApprover and returns the
	 * first refusing status, otherwise OK.
	 *
	 * @param operation
	 * @param info
	 * @return the approval status of the redo
	 */
	private IStatus getRedoApproval(IUndoableOperation operation, IAdaptable info)
	{
		for(Object element : _approvers.getListeners())
		{
			IOperationApprover approver = (IOperationApprover)element;
			IStatus approval = approver.proceedRedoing(operation, this, info);
			if(!approval.isOK())
			{
				return approval;
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public IUndoableOperation[] getRedoHistory(IUndoContext context)
	{
		Assert.isNotNull(context);
		List<IUndoableOperation> filteredList = filter(_redoList, context);

		return filteredList.toArray(new IUndoableOperation[filteredList.size()]);
	}

	/**
	 * An open composite on this thread with the context takes precedence, so redo works inside it.
	 * Otherwise the newest redo entry with the context is returned, or null.
	 */
	@Override
	public IUndoableOperation getRedoOperation(IUndoContext context)
	{
		Assert.isNotNull(context);
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get().hasContext(context))
			{
				return _openComposite.get();
			}
		}
		synchronized(_undoRedoHistoryLock)
		{
			for(int i = _redoList.size() - 1; i >= 0; i--)
			{
				IUndoableOperation operation = _redoList.get(i);
				if(operation.hasContext(context))
				{
					return operation;
				}
			}
			return null;
		}
	}

	/*
	 * Private internal method used to determine whether undos should be allowed to proceed. Requests
	 * permission from all clients who have registered as an IOperationApprover and returns the
	 * first refusing status, otherwise OK.
	 *
	 * @param operation
	 * @param info
	 * @return the approval status of the undo
	 */
	private IStatus getUndoApproval(IUndoableOperation operation, IAdaptable info)
	{

		for(Object element : _approvers.getListeners())
		{
			IOperationApprover approver = (IOperationApprover)element;
			IStatus approval = approver.proceedUndoing(operation, this, info);
			if(!approval.isOK())
			{
				return approval;
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public IUndoableOperation[] getUndoHistory(IUndoContext context)
	{
		Assert.isNotNull(context);

		List<IUndoableOperation> filteredList = filter(_undoList, context);

		return filteredList.toArray(new IUndoableOperation[filteredList.size()]);
	}

	/**
	 * Precedence: the open composite on this thread, then the stored last successful nested
	 * operation of the context, then the newest undo entry with the context. The nested entry is
	 * what lets undo run while an outer operation is still executing.
	 */
	@Override
	public IUndoableOperation getUndoOperation(IUndoContext context)
	{

		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get().hasContext(context))
			{
				return _openComposite.get();
			}
		}

		Pair<IUndoableOperation, Pair<IMDFUndoActionsCollector, SavePoint>> successfulNestedOperation = _lastSuccessfulNestedOperation
				.get(context);
		if(successfulNestedOperation != null)
		{
			return successfulNestedOperation.getValue1();
		}

		Assert.isNotNull(context);
		synchronized(_undoRedoHistoryLock)
		{
			for(int i = _undoList.size() - 1; i >= 0; i--)
			{
				IUndoableOperation operation = _undoList.get(i);
				if(operation.hasContext(context))
				{
					return operation;
				}
			}
			return null;
		}
	}

	/**
	 * Returns the newest undo entry with the context other than the given operation; if the given
	 * operation is not the newest, that newest entry is returned.
	 */
	@Override
	public IUndoableOperation getPreviousUndoOperationForOperation(IUndoableOperation undoableOperation, IUndoContext undoContext)
	{
		synchronized(_undoRedoHistoryLock)
		{
			for(int i = _undoList.size() - 1; i >= 0; i--)
			{
				IUndoableOperation operation = _undoList.get(i);
				if(operation == undoableOperation)
				{
					continue;
				}
				if(operation.hasContext(undoContext))
				{
					return operation;
				}
			}
			return null;
		}
	}

	/**
	 * Same search on the redo list, newest first, skipping the given operation.
	 */
	@Override
	public IUndoableOperation getNextRedoOperationForOperation(IUndoableOperation undoableOperation, IUndoContext undoContext)
	{
		synchronized(_undoRedoHistoryLock)
		{
			for(int i = _redoList.size() - 1; i >= 0; i--)
			{
				IUndoableOperation operation = _redoList.get(i);
				if(operation == undoableOperation)
				{
					continue;
				}
				if(operation.hasContext(undoContext))
				{
					return operation;
				}
			}
			return null;
		}
	}

	/*
	 * Private internal method used to determine whether execution should be allowed to proceed.
	 * Requests permission from all clients who have registered as an IOperationApprover2 and
	 * returns the first refusing status, otherwise OK.
	 *
	 * @param operation
	 * @param info
	 * @return the approval status of the execution
	 */
	private IStatus getExecuteApproval(IUndoableOperation operation, IAdaptable info)
	{

		// Only approvers implementing IOperationApprover2 take part in execution approval; plain
		// approvers are skipped.
		for(Object element : _approvers.getListeners())
		{
			if(element instanceof IOperationApprover2)
			{
				IOperationApprover2 approver = (IOperationApprover2)element;
				IStatus approval = approver.proceedExecuting(operation, this, info);
				if(!approval.isOK())
				{
					return approval;
				}
			}
		}
		return Status.OK_STATUS;
	}

	/*
	 * Private internal method to execute the appropriate notification for the given operation and
	 * clean up after the operation is finished
	 */
	private void internalRemove(IUndoableOperation operation)
	{
		operation.dispose();
		notifyRemoved(operation);
	}

	/*
	 * Private internal method to issue all notifications. To ensure non-interference, use this
	 * local copy of the listeners and iterate over it. - Do so in a safe runnable to ensure that
	 * any problems are logged but do not cause the entire notification process to be terminated.
	 */
	private void notifyListeners(final OperationHistoryEvent event)
	{

		// First run the advanced operation callback if necessary
		if(event.getOperation() instanceof IAdvancedUndoableOperation)
		{
			// An IAdvancedUndoableOperation gets aboutToNotify before any listener; its exceptions
			// are only logged by SafeRunner.
			final IAdvancedUndoableOperation advancedOp = (IAdvancedUndoableOperation)event.getOperation();
			SafeRunner.run(new ISafeRunnable()
			{
				@Override
				public void handleException(Throwable exception)
				{
					// Handled in safe runner
				}

				@Override
				public void run() throws Exception
				{
					advancedOp.aboutToNotify(event);
				}
			});
		}

		for(Object element : _listeners.getListeners())
		{
			final IOperationHistoryListener listener = (IOperationHistoryListener)element;
			SafeRunner.run(new ISafeRunnable()
			{
				@Override
				public void handleException(Throwable exception)
				{
					// During test runs, a listener failure is turned into an AssertionError so the
					// test fails; otherwise SafeRunner's logging is all that happens.
					if(TestRunInfo.isTestCaseRun())
					{
						throw new AssertionError(exception.getMessage(), exception);
					}
				}

				@Override
				public void run() throws Exception
				{
					listener.historyNotification(event);
				}
			});
		}
	}

	/*
	 * Private internal method to notify the client that this operation is going to be executed.
	 *
	 * @param operation
	 */
	private void notifyAboutToExecute(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.ABOUT_TO_EXECUTE, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation is going to be redone.
	 *
	 * @param operation
	 */
	private void notifyAboutToRedo(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.ABOUT_TO_REDO, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation is going to be undone.
	 *
	 * @param operation
	 */
	private void notifyAboutToUndo(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.ABOUT_TO_UNDO, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation has been added to the
	 * history.
	 *
	 * @param operation
	 */
	private void notifyAdd(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.OPERATION_ADDED, this, operation));
	}

	/*
	 * Private internal method to notify the client that the operation has been executed
	 * successfully.
	 *
	 * @param operation
	 */
	private void notifyDone(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.DONE, this, operation));
	}

	/*
	 * Private internal method to notify the client that the operation failed or was canceled.
	 *
	 * @param operation
	 */
	private void notifyNotOK(IUndoableOperation operation)
	{
		notifyNotOK(operation, null);
	}

	/*
	 * Private internal method to notify the client that the operation failed or was canceled.
	 *
	 * @param operation
	 * @param status
	 */
	private void notifyNotOK(IUndoableOperation operation, IStatus status)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.OPERATION_NOT_OK, this, operation, status));
	}

	/*
	 * Private internal method to notify the client that this operation has been redone.
	 *
	 * @param operation
	 */
	private void notifyRedone(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.REDONE, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation has been removed from the
	 * history.
	 *
	 * @param operation
	 */
	private void notifyRemoved(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.OPERATION_REMOVED, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation has been undone.
	 *
	 * @param operation
	 */
	private void notifyUndone(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.UNDONE, this, operation));
	}

	/*
	 * Private internal method to notify the client that this operation has been modified.
	 *
	 * @param operation
	 */
	private void notifyChanged(IUndoableOperation operation)
	{
		notifyListeners(new OperationHistoryEvent(OperationHistoryEvent.OPERATION_CHANGED, this, operation));
	}

	/**
	 * Inside an open composite that can redo, redo runs within the composite. Otherwise, under
	 * _undoRedoLock, the newest redo entry is checked with canRedoWithStatus or canRedo and redone
	 * through doRedo. A non-OK result is thrown as an ExecutionException. The finally block
	 * handles failures reported by collectors or by the status.
	 */
	@Override
	public IStatus redo(IUndoContext context, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Assert.isNotNull(context);

		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get().hasContext(context))
			{
				if(_openComposite.get().canRedo())
				{
					// Within an open composite, redo is performed inside the composite.
					return redoOpenCompositeTillNextSafePoint((ICollectingCompositeOperation)_openComposite.get(), monitor);
				}
			}
		}

		synchronized(_undoRedoLock)
		{
			IUndoableOperation operation = getRedoOperation(context);
			if(operation == null)
			{
				return IOperationHistory.NOTHING_TO_REDO_STATUS;
			}

			IStatus status = Status.OK_STATUS;
			try
			{
				if(operation instanceof IUndoableOperationWithStatus)
				{
					IStatus canRedoWithStatus = ((IUndoableOperationWithStatus)operation).canRedoWithStatus();
					if(!canRedoWithStatus.isOK())
					{
						return canRedoWithStatus;
					}
				}
				else if(!operation.canRedo())
				{
					// $JL-EXC$
					Log.trace("Invalid operation");
					return IOperationHistory.OPERATION_INVALID_STATUS;
				}


				Log.printInfoText("Operation {0} is redone.", operation.getLabel());

				status = doRedo(monitor, info, operation);

				if(!status.isOK())
				{
					throwExecutionException(operation, status);
				}
				return status;
			}
			finally
			{
				// If doRedo throws, status is still OK here, so only a collector-recorded
				// exception triggers the failure handling.
				handleErrorDuringUndoRedo(operation, true, status);
			}
		}
	}

	/**
	 * Redoes a specific operation without _undoRedoLock and without the failure handling of redo;
	 * a non-OK result is returned, not thrown.
	 */
	@Override
	public IStatus redoOperation(IUndoableOperation operation, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Assert.isNotNull(operation);

		IStatus status;
		if(operation instanceof IUndoableOperationWithStatus)
		{
			IStatus canRedoWithStatus = ((IUndoableOperationWithStatus)operation).canRedoWithStatus();
			if(canRedoWithStatus.isOK())
			{
				status = doRedo(monitor, info, operation);
			}
			else
			{
				status = canRedoWithStatus;
			}
		}
		else if(operation.canRedo())
		{
			status = doRedo(monitor, info, operation);
		}
		else
		{
			// $JL-EXC$
			Log.trace("Invalid operation");
			status = IOperationHistory.OPERATION_INVALID_STATUS;
		}
		return status;
	}

	@Override
	public void removeOperationApprover(IOperationApprover approver)
	{
		_approvers.remove(approver);
	}

	@Override
	public void removeOperationHistoryListener(IOperationHistoryListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Replaces the operation in whichever list holds it, checking the undo list first. Every
	 * replacement is inserted at the old index, then each replacement context is trimmed to its
	 * limit, the old operation disposed and OPERATION_ADDED sent per replacement. Each insert goes
	 * to the same index, so [a, X, b] with replacements [r1, r2] becomes [a, r2, r1, b]. An
	 * operation in neither list is left alone.
	 */
	@Override
	public void replaceOperation(IUndoableOperation operation, IUndoableOperation[] replacements)
	{
		boolean inUndo = false;
		synchronized(_undoRedoHistoryLock)
		{
			int index = _undoList.indexOf(operation);
			if(index > -1)
			{
				inUndo = true;
				_undoList.remove(operation);
				List<IUndoContext> allContexts = new ArrayList<>(replacements.length);
				for(IUndoableOperation replacement : replacements)
				{
					for(final IUndoContext opContext : replacement.getContexts())
					{
						allContexts.add(opContext);
					}
					_undoList.add(index, replacement);
				}
				for(IUndoContext context : allContexts)
				{
					forceUndoLimit(context, getLimit(context));
				}
			}
		}
		if(inUndo)
		{
			internalRemove(operation);
			for(IUndoableOperation replacement : replacements)
			{
				notifyAdd(replacement);
			}
		}
		else
		{
			synchronized(_undoRedoHistoryLock)
			{
				int index = _redoList.indexOf(operation);
				if(index == -1)
				{
					return;
				}

				List<IUndoContext> allContexts = new ArrayList<>(replacements.length);
				removeFromRedoList(operation);
				for(IUndoableOperation replacement : replacements)
				{
					for(final IUndoContext opContext : replacement.getContexts())
					{
						allContexts.add(opContext);
					}
					_redoList.add(index, replacement);
				}
				for(IUndoContext context : allContexts)
				{
					forceRedoLimit(context, getLimit(context));
				}
			}
			internalRemove(operation);
			for(IUndoableOperation replacement : replacements)
			{
				notifyAdd(replacement);
			}
		}
	}

	/**
	 * A limit of zero empties both lists for the context. The limit is stored before trimming, so
	 * later appends respect it.
	 */
	@Override
	public void setLimit(IUndoContext context, int limit)
	{
		Assert.isTrue(limit >= 0);
		Assert.isNotNull(context);
		_limits.put(context, limit);
		synchronized(_undoRedoHistoryLock)
		{
			forceUndoLimit(context, limit);
			forceRedoLimit(context, limit);
		}
	}

	/**
	 * Inside an open composite that can undo, undo goes back to its last save point. Otherwise,
	 * under _undoRedoLock, undo is refused while the context runs an operation, unless a
	 * successful nested operation is stored for it. The chosen operation is checked, undone by
	 * doUndo, and a non-OK result is thrown.
	 */
	@Override
	public IStatus undo(IUndoContext context, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Assert.isNotNull(context);

		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get().hasContext(context))
			{
				if(_openComposite.get().canUndo())
				{
					// Within an open composite, undo is performed back to its last save point.
					return undoOpenCompositeTillLastSafePoint((ICollectingCompositeOperation)_openComposite.get(), monitor);
				}
			}
		}

		synchronized(_undoRedoLock)
		{
			if(!isUndoAllowed(context))
			{
				throw new ExecutionException("Undo on is not possible as the current context runs an operation");
			}

			IUndoableOperation operation = getUndoOperation(context);
			if(operation == null)
			{
				return IOperationHistory.NOTHING_TO_UNDO_STATUS;
			}

			IStatus statusUndo = Status.OK_STATUS;
			try
			{
				if(operation instanceof IUndoableOperationWithStatus)
				{
					IStatus canUndoWithStatus = ((IUndoableOperationWithStatus)operation).canUndoWithStatus();
					if(!canUndoWithStatus.isOK())
					{
						return canUndoWithStatus;
					}
				}
				else if(!operation.canUndo())
				{
					logInvalidUndo(operation);
					return IOperationHistory.OPERATION_INVALID_STATUS;
				}

				Log.printInfoText("Operation {0} is undone.", operation.getLabel());
				statusUndo = doUndo(monitor, info, operation);

				if(!statusUndo.isOK())
				{
					throwExecutionException(operation, statusUndo);
				}
				return statusUndo;
			}
			finally
			{
				handleErrorDuringUndoRedo(operation, false, statusUndo);
			}
		}
	}

	/**
	 * The status exception is attached as suppressed, not as the cause.
	 */
	private static void throwExecutionException(final IUndoableOperation operation, final IStatus statusUndo) throws ExecutionException
	{
		String message = String.format("The undo/redo of operation %s finished with status %d. The message was %s", operation.getLabel(),
										statusUndo.getCode(),
										statusUndo.getMessage());

		final ExecutionException executionException = new ExecutionException(message);

		Throwable exception = statusUndo.getException();
		if(exception != null)
		{
			executionException.addSuppressed(exception);
		}

		throw executionException;
	}


	private static void logInvalidUndo(IUndoableOperation operation)
	{
		// $JL-EXC$

		Log.trace("Trying to undo an operation that cannot not be undone.");
	}

	/**
	 * Allowed when the context is idle, or when a nested operation has been stored for it while
	 * the outer one runs.
	 */
	private boolean isUndoAllowed(IUndoContext context)
	{
		if(!hasRunningOperationForContext(context))
		{
			return true;
		}

		return _lastSuccessfulNestedOperation.containsKey(context);
	}

	/**
	 * Like redoOperation: no _undoRedoLock and no failure handling, and the result is returned.
	 */
	@Override
	public IStatus undoOperation(IUndoableOperation operation, IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Assert.isNotNull(operation);
		IStatus status;
		if(operation instanceof IUndoableOperationWithStatus)
		{
			IStatus canUndoWithStatus = ((IUndoableOperationWithStatus)operation).canUndoWithStatus();
			if(canUndoWithStatus.isOK())
			{
				status = doUndo(monitor, info, operation);
			}
			else
			{
				status = canUndoWithStatus;
			}
		}
		else if(operation.canUndo())
		{
			status = doUndo(monitor, info, operation);
		}
		else
		{
			// $JL-EXC$
			Log.trace("Invalid operation");
			status = IOperationHistory.OPERATION_INVALID_STATUS;
		}
		return status;
	}

	/**
	 * Makes the composite this thread's open composite, raises the counts of its contexts by one,
	 * and sends ABOUT_TO_EXECUTE in EXECUTE mode. Reopening the same composite is allowed and
	 * raises the counts again. Delaying composites open ignore-check scopes on their repositories.
	 * Collecting composites also get a delta-model save point, are registered and started, take
	 * their own save point, and are registered as this thread's operation.
	 */
	public void openOperation(ICompositeOperation operation, int mode)
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() != null && _openComposite.get() != operation)
			{
				// $JL-EXC$
				throw new IllegalStateException("Cannot open an operation while one is already open"); //$NON-NLS-1$
			}
			_openComposite.set(operation);

		}

		// Adds the composite's level; internallyCloseOperation removes it again.
		if(_openComposite.get() != null)
		{
			synchronized(_recursionSync)
			{
				incrementRecursionCount(operation.getContexts());
			}
		}

		if(mode == IOperationHistory.EXECUTE)
		{
			notifyAboutToExecute(_openComposite.get());
		}


		if(isOpenCompositeDelayedMissingModifiableStates())
		{
			final Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);
			for(MDFOutermostPackage outermostPackage : repositories)
			{
				((IInternalMDFOutermostPackage)outermostPackage).openIgnoreCheckInStatesAndLocks();
			}
		}
		if(operation instanceof ICollectingCompositeOperation)
		{
			addDeltaModelSavepoint(operation);
			ICollectingCompositeOperation collectingCompositeOperation = (ICollectingCompositeOperation)operation;
			collectingCompositeOperation.registerOnOutermost();
			collectingCompositeOperation.operationStarted();
			collectingCompositeOperation.addSavePoint();
			_operationPerThreadMap.put(Thread.currentThread(), operation);
		}
	}

	public void closeOperation(boolean operationOK, boolean addToHistory, int mode)
	{
		closeOperation(operationOK, addToHistory, mode, new NullProgressMonitor());
	}

	/**
	 * On success, EXECUTE finishes the save point, UNDO rolls the delta models back and other
	 * modes redo them; on failure the delta models are reverted.
	 */
	private static void closeOperationInDeltaModel(ICompositeOperation endedComposite,
			boolean operationOK, int mode)
	{
		if(operationOK)
		{
			if(mode == IOperationHistory.EXECUTE)
			{
				finishSavePointInDeltaModels(endedComposite);
			}
			else if(mode == IOperationHistory.UNDO)
			{
				undoDeltaModel(endedComposite, false);
			}
			else
			{
				redoDeltaModel(endedComposite);
			}
		}
		else
		{
			undoDeltaModel(endedComposite, true);
		}

	}

	/**
	 * OPERATION_CHANGED is sent only for operations held in the undo or redo list.
	 */
	public void operationChanged(IUndoableOperation operation)
	{
		if(_undoList.contains(operation) || _redoList.contains(operation))
		{
			notifyChanged(operation);
		}
	}

	/**
	 * Returns the context's existing substitute container or creates one on its collector. The
	 * container stays cached per context until flushRedo or the redo-time handling removes it.
	 */
	@Override
	public ITriggeredActionContainer addDummyOperation(IUndoContext undoContext)
	{
		ITriggeredActionContainer container = _triggeredActionsDummyOperations.get(undoContext);
		if(container != null)
		{
			return container;
		}

		IMDFUndoActionsCollector collector = OperationUtil.extractUndoActionsCollectorFromUndoContext(undoContext);

		ITriggeredActionContainer operation = new OutOfTimelineTriggeredActionsCollectingSubstituteOperation(collector);
		operation.addContext(undoContext);
		_triggeredActionsDummyOperations.put(undoContext, operation);
		return operation;
	}

	/**
	 * While the context is undoing, the out-of-timeline triggered actions of the current undo
	 * operation are undone and removed. While it is redoing, the context's substitute container is
	 * used and disposed first, falling back to the current operation. Otherwise nothing happens.
	 */
	@Override
	public void undoOutOfTimelineTriggeredActionsOfCurrentOperation(IUndoContext undoContext) throws ExecutionException
	{
		IUndoableOperation currentOperation = null;

		currentOperation = getUndoOperation(undoContext);

		if(_contextIsUndoing.contains(undoContext))
		{
			if(currentOperation instanceof ITriggeredActionContainer)
			{
				((ITriggeredActionContainer)currentOperation).undoAndRemoveOutOfTimelineTriggeredAction(new NullProgressMonitor(), null);
			}
		}
		else if(_contextIsRedoing.contains(undoContext))
		{
			ITriggeredActionContainer triggeredActionContainer = _triggeredActionsDummyOperations.remove(undoContext);
			if(triggeredActionContainer != null)
			{
				triggeredActionContainer.undoAndRemoveOutOfTimelineTriggeredAction(new NullProgressMonitor(), null);
				triggeredActionContainer.dispose();
			}

			else if(currentOperation instanceof ITriggeredActionContainer)
			{
				((ITriggeredActionContainer)currentOperation).undoAndRemoveOutOfTimelineTriggeredAction(new NullProgressMonitor(), null);
			}
		}
	}

	/**
	 * Removes the out-of-timeline mark on the triggered actions of the undo entry before the
	 * current one for the context.
	 */
	@Override
	public void clearDISyncMarkOfPreviousOperation(IUndoContext undoContext)
	{
		IUndoableOperation currentOperation = null;

		currentOperation = getUndoOperation(undoContext);

		IUndoableOperation previousUndoOperationForOperation = getPreviousUndoOperationForOperation(currentOperation, undoContext);
		if(previousUndoOperationForOperation instanceof ITriggeredActionContainer)
		{
			((ITriggeredActionContainer)previousUndoOperationForOperation).removeOutOfTimelineMarkOfTriggeredActions();
		}
	}

	/**
	 * Copy-on-write, so extendOperation can iterate while providers bind or unbind.
	 */
	private final List<ICustomizableOperationsProvider> _operationProviders = new CopyOnWriteArrayList<>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindCustomizableOperationsProvider(ICustomizableOperationsProvider operationProviders)
	{
		_operationProviders.add(operationProviders);
	}

	public void unbindCustomizableOperationsProvider(ICustomizableOperationsProvider operationProviders)
	{
		_operationProviders.remove(operationProviders);
	}

	/**
	 * Copy-on-write, so checkOperationAuthority can iterate while loggers bind or unbind.
	 */
	private final List<IAuthorityLogger> _authorityLoggers = new CopyOnWriteArrayList<>();

	/**
	 * Gives the operation the registration UUID of this thread's collecting composite; with any
	 * other composite, or none, the operation is left unchanged.
	 */
	@Override
	public void propagateOpenCompositeTransactionId(final IRegisterableOperation operation)
	{
		synchronized(_openCompositeLock)
		{
			if(_openComposite.get() instanceof ICollectingCompositeOperation)
			{
				operation.setTransactionUUIDToRegister(
						((ICollectingCompositeOperation)_openComposite.get()).getRegistrationUUID());
			}
		}
	}

	/**
	 * Undoes the composite's operations from newest back to and including the newest save-point
	 * operation, rolling the delta model back first for each. For example, [a, S, b, c] with save
	 * point S undoes c, b and S and keeps a. Without a save point nothing is undone and a WARNING
	 * is returned. Undone operations are reported to operationsUndone, then flushed and announced
	 * as the composite's delay settings allow.
	 */
	@Override
	public IStatus undoOpenCompositeTillLastSafePoint(ICollectingCompositeOperation collectingCompositeOperation, IProgressMonitor monitor)
	{
		ICollectingCompositeOperation coperation = collectingCompositeOperation;
		// A null argument means this thread's open composite.
		if(collectingCompositeOperation == null)
		{
			coperation = (ICollectingCompositeOperation)_openComposite.get();
		}

		// Need to create a mutable copy here as the collecting composite
		// gets modified in the collectingCompositeOperation.operationsUndone call
		List<IUndoableOperation> operations = new ArrayList<>(coperation.getOperations());
		IUndoableOperation foundSavePoint = findLastSavepoint(operations);
		if(foundSavePoint == null)
		{
			Log.warning("The collectingCompositeOperation does not contain any Savepoints. So undo until savepoint cannot be executed"); //$NON-NLS-1$

			return new Status(IStatus.WARNING,
								"vellavex.operationsframework", //$NON-NLS-1$
								"The collectingCompositeOperation does not contain any Savepoints. So undo until savepoint cannot" +
										" be executed");
		}
		boolean stopUndoing = false;
		List<IUndoableOperation> operations2Remove = new ArrayList<>();
		for(int i = operations.size() - 1; i >= 0; i--)
		{
			final IUndoableOperation operation = operations.get(i);
			if(foundSavePoint == operation)
			{
				stopUndoing = true;
			}

			undoDeltaModel(operation, false);

			IStatus status = undoOperation(monitor, operation);
			if(!status.isOK())
			{
				return status;
			}
			else
			{
				operations2Remove.add(operation);
			}

			if(stopUndoing)
			{
				break;
			}
		}
		coperation.operationsUndone(operations2Remove);

		flushUndoEventsForCollectingComposite(operations2Remove);
		return Status.OK_STATUS;
	}

	/**
	 * Calls undo with no info; an ExecutionException becomes an ERROR status naming the operation.
	 * ABOUT_TO_UNDO is sent only when the composite passes history events through.
	 */
	private IStatus undoOperation(IProgressMonitor monitor, final IUndoableOperation operation)
	{
		try
		{
			if(isOpenCompositeFlushOperationHistoryEvents())
			{
				notifyAboutToUndo(operation);
			}
			return operation.undo(monitor, null);
		}
		catch(ExecutionException e)
		{
			Log.logException("An exception occured during undoing operation {0} ", //$NON-NLS-1$
								e,
								operation.getLabel());
			final String message = MessageFormat.format("An exception occured during undoing operation {0} ", //$NON-NLS-1$
					operation.getLabel());

			return new Status(IStatus.ERROR, "vellavex.operationsframework", message, e); //$NON-NLS-1$
		}
	}

	/**
	 * Scans from the end, so the newest save-point operation is found; null if there is none.
	 */
	private IUndoableOperation findLastSavepoint(List<IUndoableOperation> operations)
	{
		for(ListIterator<IUndoableOperation> listIterator = operations.listIterator(operations.size()); listIterator.hasPrevious();)
		{
			IUndoableOperation operation = listIterator.previous();
			if(OperationUtil.isSavepointOperation(operation))
			{
				return operation;
			}
		}
		return null;
	}

	/**
	 * Redoes this thread's open composite through its own redo, not the argument, which is used
	 * only for log text. On success, events are flushed and REDONE sent as the composite's delay
	 * settings allow.
	 */
	@Override
	public IStatus redoOpenCompositeTillNextSafePoint(ICollectingCompositeOperation operation, IProgressMonitor monitor)
	{
		if(isOpenCompositeFlushOperationHistoryEvents())
		{
			notifyAboutToRedo(_openComposite.get());
		}

		try
		{
			IStatus status = _openComposite.get()
					.redo(monitor, null);

			if(status.isOK())
			{
				if(isOpenCompositeFlushFeatureEvents())
				{
					for(MDFOutermostPackage mdfOutermostPackage : OperationUtil.getRepositories(_openComposite.get()))
					{
						((IInternalMDFOutermostPackage)mdfOutermostPackage).flushEvents(new NullProgressMonitor());
					}
				}

				if(isOpenCompositeFlushOperationHistoryEvents())
				{
					notifyRedone(_openComposite.get());
				}
			}
			return status;
		}
		catch(ExecutionException e)
		{
			Log.logException("An exception occured during redoing operation {0} ", //$NON-NLS-1$
								e,
								operation.getLabel());
			final String message = MessageFormat.format("An exception occured during redoing operation {0} ", //$NON-NLS-1$
					operation.getLabel());
			return new Status(IStatus.ERROR, "vellavex.operationsframework", message, e); //$NON-NLS-1$
		}
	}

	private void flushUndoEventsForCollectingComposite(List<IUndoableOperation> operations2Remove)
	{
		for(IUndoableOperation operation : operations2Remove)
		{
			if(isOpenCompositeFlushFeatureEvents())
			{
				for(MDFOutermostPackage mdfOutermostPackage : OperationUtil.getRepositories(operation))
				{
					((IInternalMDFOutermostPackage)mdfOutermostPackage).flushEvents(new NullProgressMonitor());
				}
			}

			if(isOpenCompositeFlushOperationHistoryEvents())
			{
				notifyUndone(operation);
			}
		}
	}

	/**
	 * Pre-operations are built only for operations that are themselves
	 * IPreOperationDefiningOperation. A composite containing one gets a warning and no
	 * pre-operation.
	 */
	private static Optional<IUndoableOperation> createPreOperation(IUndoableOperation originalOperation, IUndoContext[] contexts)
	{
		if(originalOperation instanceof ICompositeOperation)
		{
			if(OperationUtil.isOperationOfInstanceContained(originalOperation, IPreOperationDefiningOperation.class))
			{
				String operationInfo = IOperationContainer.OperationsFormatter.formatOperations(originalOperation);
				Log.warning("IPreOperationDefiningOperation in CompositeOperation is currently not supported; Class: " + operationInfo); //$NON-NLS-1$
				return Optional.empty();
			}
		}

		if(!(originalOperation instanceof IPreOperationDefiningOperation))
		{
			return Optional.empty();
		}

		return Optional.of(IPreOperationDefiningOperation.build((IPreOperationDefiningOperation)originalOperation, contexts));
	}

	/**
	 * Takes a copy of the recursion counts under the lock and the operation count of each internal
	 * repository, so the entry shows the state at the moment it was recorded.
	 */
	private void addOperationHistoryLoggingEntry(IUndoableOperation operation, OperationHistoryLoggingEntry.EntryType type)
	{

		Map<IUndoContext, Integer> contextToRecursionDepth;
		synchronized(_recursionSync)
		{
			contextToRecursionDepth = new HashMap<>(_recursionCountPerContext);
		}

		Map<MDFOutermostPackage, Integer> outermostToOperationCount = new HashMap<>();

		Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(operation);

		for(MDFOutermostPackage outermost : repositories)
		{
			if(!(outermost instanceof IInternalMDFOutermostPackage))
			{
				continue;
			}
			int operationCount = ((IInternalMDFOutermostPackage)outermost).getOperationCount();
			outermostToOperationCount.put(outermost, operationCount);
		}
		_operationHistoryLoggingEntries.add(createLoggingEntry(operation, type, contextToRecursionDepth, outermostToOperationCount));
	}

	@Override
	public List<OperationHistoryLoggingEntry> getOperationHistoryLoggingEntries()
	{
		return _operationHistoryLoggingEntries;
	}

	private static OperationHistoryLoggingEntry createLoggingEntry(
																	IUndoableOperation operation,
																	OperationHistoryLoggingEntry.EntryType type,
																	Map<IUndoContext, Integer> contextToRecursionDepth,
																	Map<MDFOutermostPackage, Integer> outermostToOperationCount)
	{

		String operationClassName = getOperationClassNameForLogging(operation);

		return new OperationHistoryLoggingEntry(
				operation.getLabel() + " (" + operationClassName + ")", operation.hashCode(),
				type, operation.getContexts(), contextToRecursionDepth, outermostToOperationCount);
	}

	/**
	 * Composites of the framework's own ICompositeOperation are rendered recursively in braces;
	 * for example, a composite holding A and a composite of B and C gives {A,{B,C}}.
	 */
	private static String getOperationClassNameForLogging(IUndoableOperation operation)
	{
		if(operation instanceof vellavex.operationsframework.operations.ICompositeOperation)
		{
			String result = ((vellavex.operationsframework.operations.ICompositeOperation)operation).getOperations()
					.stream()
					.map(ExtendableOperationHistory::getOperationClassNameForLogging)
					.collect(Collectors.joining(","));
			return new StringBuilder().append("{").append(result).append("}").toString();
		}
		return operation.getClass()
				.getSimpleName();
	}

	/**
	 * Bound execution notifiers, copied before each notification round.
	 */
	private final List<IOperationExecutionNotifier> _operationExecutionNotifier = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by activate and cleared by deactivate; checkOperationAuthority uses it to locate the
	 * authority provider.
	 */
	private ComponentContext _componentContext;
	/**
	 * The linear-undo approver added on activation and removed on deactivation.
	 */
	private LinearUndoEnforcer _approver;

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindIOperationExecutionNotifier(IOperationExecutionNotifier operationExecutionNotifier)
	{
		_operationExecutionNotifier.add(operationExecutionNotifier);
	}

	public void unbindIOperationExecutionNotifier(IOperationExecutionNotifier operationExecutionNotifier)
	{
		_operationExecutionNotifier.remove(operationExecutionNotifier);
	}

	/**
	 * Stores the component context and adds a LinearUndoEnforcer, so undo and redo are limited to
	 * the newest operation in all of its contexts.
	 */
	@Activate
	public synchronized void activate(ComponentContext componentContext)
	{
		_componentContext = componentContext;
		_approver = new LinearUndoEnforcer();
		addOperationApprover(_approver);
	}

	@Deactivate
	public synchronized void deactivate()
	{
		removeOperationApprover(_approver);
		_componentContext = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, name = AUTHPROVIDER, service = IOperationAuthorityProvider.class)
	public void bindIOperationAuthorityProvider(ServiceReference<IOperationAuthorityProvider> authorityProvider)
	{
		_authorityProvider = authorityProvider;
	}

	/**
	 * Clears the field only if the unbound reference is the stored one, so a binding that replaced
	 * it is kept.
	 */
	public void unbindIOperationAuthorityProvider(ServiceReference<IOperationAuthorityProvider> authorityProvider)
	{
		if(authorityProvider.equals(_authorityProvider))
		{
			_authorityProvider = null;
		}
	}

	/**
	 * Mandatory reference used by checkCanExecute and by the exception handling of
	 * internalExecuteWithPmon to decide what happens with throwables.
	 */
	private final AtomicReference<IThrowableProcessor> _throwableProcessor = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC)
	public void bindIThrowableProcessor(final IThrowableProcessor throwableProcessor)
	{
		_throwableProcessor.set(throwableProcessor);
	}

	/**
	 * compareAndSet clears the field only if the unbound service is the current one, so a late
	 * unbind of a replaced service leaves the new one in place; the other optional references
	 * follow the same pattern.
	 */
	public void unbindIThrowableProcessor(final IThrowableProcessor throwableProcessor)
	{
		_throwableProcessor.compareAndSet(throwableProcessor, null);
	}

	private final AtomicReference<IErrorHandler> _errorHandler = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindIErrorHandler(IErrorHandler errorHandler)
	{
		_errorHandler.set(errorHandler);
	}

	public void unbindIErrorHandler(IErrorHandler errorHandler)
	{
		_errorHandler.compareAndSet(errorHandler, null);
	}

	/**
	 * True while a current operation is registered for this thread, including after pushLock and
	 * while a collecting composite is open.
	 */
	@Override
	public boolean isOpenLock()
	{
		if(getOperationForCurrentThread() != null)
		{
			return true;
		}
		return false;
	}

	private final AtomicReference<IInteractableOperationExecutor> _interactableOperationExecutor = new AtomicReference<>();

	/**
	 * The GREEDY option lets a better-ranked executor replace the bound one at runtime.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void bindIInteractableOperationExecutor(IInteractableOperationExecutor interactableOperationExecutor)
	{
		_interactableOperationExecutor.set(interactableOperationExecutor);
	}

	public void unbindIInteractableOperationExecutor(IInteractableOperationExecutor interactableOperationExecutor)
	{
		_interactableOperationExecutor.compareAndSet(interactableOperationExecutor, null);
	}

	private final AtomicReference<IResourceLocking> _resourceLocking = new AtomicReference<IResourceLocking>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindIResourceLocking(IResourceLocking resourceLocking)
	{
		_resourceLocking.set(resourceLocking);
	}

	public void unbindIResourceLocking(IResourceLocking resourceLocking)
	{
		_resourceLocking.compareAndSet(resourceLocking, null);
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindIAuthorityLogger(IAuthorityLogger authorityLoggers)
	{
		_authorityLoggers.add(authorityLoggers);
	}

	public void unbindIAuthorityLogger(IAuthorityLogger authorityLoggers)
	{
		_authorityLoggers.remove(authorityLoggers);
	}

	/**
	 * Used by forceModelReloadAfterUndoRedoFailure; null while no restarter is bound.
	 */
	private AtomicReference<IWorkbenchRestarter> _reloadManager = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindIReloadModelManager(IWorkbenchRestarter reloadManager)
	{
		_reloadManager.set(reloadManager);
	}

	public void unbindIReloadModelManager(IWorkbenchRestarter reloadManager)
	{
		_reloadManager.compareAndSet(reloadManager, null);
	}


	/**
	 * After closing, a composite still open on this thread, or a collecting composite still
	 * registered as its operation, means the close did not complete; retryClosing then rolls it
	 * back and throws.
	 */
	@Override
	public void closeOperation(boolean operationOK, boolean addToHistory, int mode, final IProgressMonitor monitor)
	{
		internallyCloseOperation(operationOK, addToHistory, mode, monitor);
		if(!isOperationClosed())
			retryClosing();
	}

	/**
	 * Closes this thread's open composite. Under _openCompositeLock it finishes a collecting
	 * composite for the mode, removes the composite's recursion level, clears stored nested
	 * operations, sends OPERATION_REMOVED and clears the slot. Outside the lock it finishes
	 * delayed locking, settles delta models, notifies and adds to history, drains dispatches and
	 * closes delaying scopes.
	 */
	private void internallyCloseOperation(boolean operationOK, boolean addToHistory, int mode, IProgressMonitor monitor)
	{
		// A successful collecting composite has to be kept in history.
		if(operationOK && !addToHistory)
		{
			if(_openComposite.get() instanceof ICollectingCompositeOperation)
				throw new IllegalArgumentException("Collecting-Composites must always be added to undo history.");
		}

		// Retrieve the composite to close.
		boolean isOpenCompositeRequiresDelayedEvents = isOpenCompositeDelayedMissingModifiableStates();
		// The delay flag above was read before the composite is cleared here, because it is
		// derived from the open composite.
		ICompositeOperation endedComposite = null;
		IUndoContext[] contexts = null;
		synchronized(_openCompositeLock)
		{
			endedComposite = _openComposite.get();
			if(_openComposite.get() != null)
			{
				contexts = _openComposite.get()
						.getContexts();
			}
			else
			{
				contexts = new IUndoContext[] {};
			}
			if(_openComposite.get() != null)
			{
				closeCollectingComposite(mode, monitor);
				// Removes the level that openOperation added.
				synchronized(_recursionSync)
				{
					decrementRecursionCount(new OperationHistoryExecutionState(contexts));
				}
				cleanupLastSuccessfulNestedOperation(_openComposite.get()
						.getContexts());
				notifyRemoved(_openComposite.get());
				_openComposite.set(null);
			}
		}

		if(endedComposite != null)
		{
			// A composite that delayed missing modifiable states gets its locking and checks now,
			// which may undo it on a lock error.
			if(operationOK && isOpenCompositeRequiresDelayedEvents)
			{
				finishClosingOperation(endedComposite, operationOK, isOpenCompositeRequiresDelayedEvents, monitor);
			}

			closeOperationInDeltaModel(endedComposite, operationOK, mode);
			notifyListenersForClosingOperation(operationOK, addToHistory, mode, endedComposite);
		}
		if(contexts != null)
		{
			internalExecuteDispatches(contexts);
		}

		// The ignore-check scopes opened by openOperation for delaying composites are closed last.
		if(isOpenCompositeRequiresDelayedEvents)
		{
			final Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(endedComposite);
			for(MDFOutermostPackage outermostPackage : repositories)
			{
				((IInternalMDFOutermostPackage)outermostPackage).closeIgnoreCheckInStatesAndLocks();
			}
		}
	}

	private boolean isOperationClosed()
	{
		if(_openComposite.get() == null && !(_operationPerThreadMap.get(Thread.currentThread()) instanceof ICollectingCompositeOperation))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reinstalls the collecting composite still registered for this thread as the open composite
	 * and closes it as failed in UNDO mode so it is undone. It then throws to report that the
	 * close did not complete.
	 */
	private void retryClosing()
	{
		ICollectingCompositeOperation collectingCompositeOperation = (ICollectingCompositeOperation)_operationPerThreadMap.get(Thread.currentThread());
		_openComposite.set(collectingCompositeOperation);
		internallyCloseOperation(false, false, IOperationHistory.UNDO, new NullProgressMonitor());
		throw new RuntimeException("An Error occured during closing the collecting composite operation.");
	}

	/**
	 * Registers the composite for this thread while finishing each repository, then judges the
	 * result like a normal execution; an ExecutionException from that step is only logged.
	 */
	private void finishClosingOperation(ICompositeOperation endedComposite, boolean operationOK, boolean isOpenCompositeRequiresDelayedEvents,
			IProgressMonitor monitor)
	{
		OperationResultWithLockResults executionResult = new OperationResultWithLockResults();
		try
		{
			_operationPerThreadMap.put(Thread.currentThread(), endedComposite);
			recursiveFinishInternal(monitor, endedComposite, OperationUtil.getRepositories(endedComposite),
					executionResult, isOpenCompositeRequiresDelayedEvents);
		}
		finally
		{
			_operationPerThreadMap.remove(Thread.currentThread());
		}
		try
		{
			if(operationOK)
				executionResult.setOperationResult(Status.OK_STATUS);
			handleExecutionResult(executionResult, endedComposite, monitor, null);
		}
		catch(ExecutionException e)
		{
			Log.logException("", e);
		}
	}

	/**
	 * Deregisters the collecting composite from its repositories and finishes it per mode: UNDO
	 * undoes what it collected, EXECUTE completes it, and other modes do neither. The thread
	 * registration made by openOperation is removed.
	 */
	private void closeCollectingComposite(int mode, IProgressMonitor monitor)
	{
		if(_openComposite.get() instanceof ICollectingCompositeOperation)
		{
			ICollectingCompositeOperation collectingCompositeOperation = ((ICollectingCompositeOperation)_openComposite.get());
			collectingCompositeOperation.deregisterOnOutermost();
			if(mode == IOperationHistory.UNDO)
			{
				collectingCompositeOperation.undoCollecting(monitor);
			}
			else if(mode == IOperationHistory.EXECUTE)
			{
				collectingCompositeOperation.operationFinished(monitor);
			}
			_operationPerThreadMap.remove(Thread.currentThread());
		}
	}

	/**
	 * On success, EXECUTE mode sends DONE and addToHistory puts the composite through add; on
	 * failure, only EXECUTE mode sends OPERATION_NOT_OK.
	 */
	private void notifyListenersForClosingOperation(boolean operationOK, boolean addToHistory, int mode, ICompositeOperation endedComposite)
	{
		if(operationOK)
		{
			if(mode == IOperationHistory.EXECUTE)
			{
				// Tell the world we executed a composite.
				notifyDone(endedComposite);
			}
			if(addToHistory)
			{
				// Add the composite to the history. May clobber an existing
				// operation.
				add(endedComposite);
			}
		}
		else
		{
			// Execution of this operation failed, so let the world know.
			if(mode == IOperationHistory.EXECUTE)
			{
				notifyNotOK(endedComposite);
			}
		}
	}
}
