package vellavex.operationsframework.operations;

import vellavex.log.Log;
import vellavex.log.handler.IThrowableProcessor;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.mdf.ITransferUndoActions;
import vellavex.operationsframework.mdf.ITriggeredActionContainer;
import vellavex.operationsframework.mdf.OutOfTimelineUtil;
import vellavex.utilities.GProgressMonitorWrapper;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;
import com.vector.annotations.publishedapi.PublishedField;
import com.vector.annotations.publishedapi.PublishedMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationStatus;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import ru.novosoft.mdf.impl.IllegalAuthorityCreateException;

import vi.mdf.nodsl.modeling.exceptions.MDFNonPersistentModelChangeException;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.facade.Monitoring;
import vi.monitoring.nodsl.base.pmon.DataSensitiveAttributes;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

@PublishedApi(value = ChangePolicy.ADDITIONS_ALLOWED)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public abstract class AbstractModelOperation extends
    AbstractOperation implements ITriggeredActionContainer, IAdaptable, IRegisterableOperation,
    ISubOperation, IUndoableOperationWithStatus, ILockDependentOperation, IIdentifiableOperation, ITransferUndoActions
{
    @KeepSecretFromPublishedApi
    public static final String OPERATION_CLASS_NAME = "operation.class.name";
    @KeepSecretFromPublishedApi
    public static final String OPERATION_LABEL = "operation.label";
    @KeepSecretFromPublishedApi
    public static final String OPERATION_EXECUTION = "operationExecution";

    public enum ScopeModelOperationKind
    {
        DISABLED(false),
        ENABLED(true),
        /**
         * Read once at class load: DEFAULT enables scoping unless the system property
         * runModelOperationsScopeDisabled is "true".
         */
        DEFAULT(!Boolean.getBoolean("runModelOperationsScopeDisabled"));

        private final boolean _scopeEnabled;

        private ScopeModelOperationKind(boolean scopeEnabled)
        {
            _scopeEnabled = scopeEnabled;
        }

        /**
         * Tells whether scoping for model operations is enabled.
         *
         * @return {@code true} if the scoping for model operations is enabled, {@code false} if it is not.
         */
        public boolean isScopeEnabled()
        {
            return _scopeEnabled;
        }
    }

    /*
     * If set to true a user dialog would not be shown in case of objects have to be locked to execute an operation.
     */
    @KeepSecretFromPublishedApi
    public boolean _disableUserInteractionsForLock = false;

    /*
     * If set to true a user dialog would not be shown in case of objects have to be checked out to execute an
     * operation.
     */
    @KeepSecretFromPublishedApi
    public boolean _disableUserInteractionsForCheckOut = false;

    /**
     * This property contains the information, which collector contains which actions executed by the operation.
     */
    private final Map<IMDFUndoActionsCollector, List<MDFUndoableAction>> _mapCollector2OperationActions = new HashMap<IMDFUndoActionsCollector, List<MDFUndoableAction>>();

    /**
     * Triggered actions of this operation per collector.
     */
    private TriggeredActionsHandler _triggeredActionsHandler = new TriggeredActionsHandler();

    /**
     * List of Collectors for this operation.
     */
    private final List<IMDFUndoActionsCollector> _collectors = new ArrayList<IMDFUndoActionsCollector>(2);

    /**
     * Execution id of this operation per collector.
     */
    private final Map<IMDFUndoActionsCollector, String> _collector2ExecutionId = new HashMap<IMDFUndoActionsCollector, String>();

    /**
     * transaction UUID for implicit MLDF transactions
     */
    private String _transactionUUID;

    /**
     * transaction state of the operation registration in the outermost thread: registered or registered by thread
     */
    private Map<MDFOutermostPackage, Boolean> _threadRegistered;

    /**
     * Marker if the operation has been reverted.
     */
    @PublishedField
    private boolean _reverted = false;

    /**
     * What scoping should be used for model operations.
     */
    private final ScopeModelOperationKind _scopeModelOperationKind;

    private final String _undoUuid = UUIDFactory.createUUID();

    /**
     * status flag about undone information
     */
    private boolean _isUndone;

    /**
     * @param label
     *            the label to be displayed in the history among other operations
     */
    @PublishedMethod
    public AbstractModelOperation(final String label)
    {
        this(label, ScopeModelOperationKind.DEFAULT);
    }

    /**
     * @param label
     *            the label to be displayed in the history among other operations
     * @param scopeModelOperationKind
     *            kind how this model operation should be scoped
     */
    @KeepSecretFromPublishedApi
    public AbstractModelOperation(final String label, final ScopeModelOperationKind scopeModelOperationKind)
    {
        super(label);
        _scopeModelOperationKind = scopeModelOperationKind;
    }

    /**
     * Checks whether this operation has been executed already. This operation can only be executed once.
     *
     * @return <code>true</code> if this operation was executed already, <code>false</code> otherwise
     */
    private boolean isAlreadyExecuted()
    {
        // Every non-empty action list counts; a null or empty list, as left by a clear or a
        // revert, is treated as never executed.
        for( List<MDFUndoableAction> list : _mapCollector2OperationActions.values() )
        {
            if( list != null && !list.isEmpty() )
            {
                // this operation was executed already and can't be reused
                return true;
            }
        }
        return false;
    }
    
    /**
     * Creates internally save points from all action collectors in this operation.
     *
     * @return the save points, which saved the actual state from the undo states from the collectors. Can never be null.
     */
    private ModelOperationSavePointsAutoCloseable createSavePoints()
    {
        // Each collector gets its own save point, so undoUntilSavePoints can roll every collector
        // back on its own.
        Map<IMDFUndoActionsCollector, IMDFUndoActionsCollector.SavePoint> addedSavePoints = new HashMap<>();
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            IMDFUndoActionsCollector.SavePoint savePoint = collector.addSavePoint();
            addedSavePoints.put(collector, savePoint);
        }
        return new ModelOperationSavePointsAutoCloseable(addedSavePoints);
    }

    /**
     * Runs the given callable and afterwards undoes all changes recorded by the collectors of this operation since the
     * call started.
     *
     * @param callable
     *            the job to run
     * @return the result object returned by the callable
     * @throws T_CallException
     *             if the callable failed
     */
    @KeepSecretFromPublishedApi
    public <T_Result, T_CallException extends Exception> T_Result runAndUndo(final ICallable<T_Result, T_CallException> callable) throws T_CallException
    {
        // The save points are closed even if the callable throws, but the changes are undone only
        // when the call returns normally.
        try(final ModelOperationSavePointsAutoCloseable savePoints = createSavePoints();)
        {
            final T_Result result = callable.call();

            // roll back right away to the state before the call
            undoUntilSavePoints(savePoints);

            return result;
        }
    }

    /**
     * Undo until the given save points, which saved the state before calling this method.
     *
     * @param savePoints
     *            save points, which saved the state from the model before executing a job. Must not be null.
     */
    private static void undoUntilSavePoints(final ModelOperationSavePointsAutoCloseable savePoints)
    {
        for( Map.Entry<IMDFUndoActionsCollector, IMDFUndoActionsCollector.SavePoint> savePoint : savePoints.getSavePoints().entrySet() )
        {
            savePoint.getKey().undoUntilLastSavePoint(savePoint.getValue());
        }
    }

    @Override
    @KeepSecretFromPublishedApi
    public final boolean canExecute()
    {
        // The measurement wraps the whole enablement check, and the sampling point is closed even
        // if the check throws.
        try(final MonitoringSamplingPointAutoClosable measuringPoint = measure(PmonConstants.SamplingPoint.OPERATION_ENABLEMENT);)
        {
            addModelAndUserInfos(measuringPoint);

            return canExecuteDelegate();
        }
    }

    /**
     * Creates a measurement point from the concrete executed operation.
     *
     * @param samplingPoint
     *            the sampling point, which should be created by the measurement point.
     * @return created measurement point. Can never be null.
     */
    private MonitoringSamplingPointAutoClosable measure(final PmonConstants.SamplingPoint samplingPoint)
    {
        final MonitoringSamplingPointAutoClosable measuringPoint = Monitoring.measure(samplingPoint);

        measuringPoint.setExtraValue(OPERATION_CLASS_NAME, getClass().getTypeName());
        measuringPoint.setExtraValue(OPERATION_LABEL, getLabel());
        return measuringPoint;
    }

    private void addModelAndUserInfos(final MonitoringSamplingPointAutoClosable measuringPoint)
    {
        // Repositories are collected in a set, so two collectors sharing a repository count once.
        final Set<MDFOutermostPackage> outermostPackages = new HashSet<MDFOutermostPackage>(_collectors.size());

        // collectors not connected to a repository are skipped
        for( IMDFUndoActionsCollector undoActionsCollector : _collectors )
        {
            final MDFOutermostPackage repository = undoActionsCollector.getRepository();
            if( repository != null )
            {
                outermostPackages.add(repository);
                addUserInfoToMeasuringPoint(measuringPoint, repository);
            }
        }

        addModelInfosToMeasuringPoint(measuringPoint, outermostPackages);
    }

    /**
     * Determines whether this operation can be called or not.
     *
     * @return whether this operation can be called or not
     */
    @KeepSecretFromPublishedApi
    protected boolean canExecuteDelegate()
    {
        return true;
    }

    /**
     * @param externalMonitor
     *            user-interface progress bar callback
     * @param info
     *            some info
     * @throws ExecutionException
     *             if something happend which causes an unrecoverable error
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
     *      org.eclipse.core.runtime.IAdaptable)
     */
    @Override
    @PublishedMethod
    public final IStatus execute(final IProgressMonitor externalMonitor, final IAdaptable info) throws ExecutionException
    {
        try(final MonitoringSamplingPointAutoClosable measuringPoint = measure(PmonConstants.SamplingPoint.OPERATION_EXECUTION);)
        {
            // Registration must happen before the callable runs, so nested operations join the
            // top-level transaction; _threadRegistered is filled here and read again by
            // unregisterOperationOnOutermost.
            if( _transactionUUID != null )
            {
                // an operation requesting a Transaction UUID has to register itself in the outermost-packages in
                // order to join the transaction of the top-level operation
                registerOperationOnOutermost();
            }

            // An instance can run only once: once any collector list holds recorded actions,
            // executing again is refused with an ExecutionException, after the registration above
            // is undone.
            if( isAlreadyExecuted() )
            {
                final String msg = Messages.getString("AbstractModelOperation.alreadyexecuted", //$NON-NLS-1$
                        getLabel(), getClass().getName());
                Log.errorMessage(msg);
                if( _transactionUUID != null )
                {
                    unregisterOperationOnOutermost();
                }
                throw new ExecutionException(Messages.getString("AbstractModelOperation.alreadyexecutedwithouttype", //$NON-NLS-1$
                        getLabel()));
            }

            try
            {
                // start fresh, even if the object was executed before
                _reverted = false;

                final Set<MDFOutermostPackage> outermostPackages = new HashSet<MDFOutermostPackage>(_collectors.size());

                // collectors not connected to a repository are skipped
                for( IMDFUndoActionsCollector undoActionsCollector : _collectors )
                {
                    final MDFOutermostPackage repository = undoActionsCollector.getRepository();
                    if( repository != null )
                    {
                        outermostPackages.add(repository);
                        addUserInfoToMeasuringPoint(measuringPoint, repository);
                    }
                }
                addModelInfosToMeasuringPoint(measuringPoint, outermostPackages);
                // Collectors exist but none has a repository, so the run below gets an empty
                // package set and is not transactional.
                if( !_collectors.isEmpty() && outermostPackages.isEmpty() )
                {
                    Log.warning("Operation \"{1}\":{0} will not be executed transactional because of disconnected actions-collector", new Object[]
                    { getClass().getCanonicalName(), getLabel() });
                }
                // The transaction spans exactly the repositories found above; with no connected
                // collector the callable still runs, but without a transaction. The last argument
                // turns scoping off when the scope kind disables it.
                return MultiOutermostPackageTransaction.run(outermostPackages, new ICallable<IStatus, ExecutionException>()
                {
                    @Override
                    public IStatus call() throws ExecutionException
                    {
                        final IStatus preStatus = internalAndExternalPreExec();
                        // A pre-exec ERROR returns before any collector execution starts, so
                        // neither exec nor a revert runs.
                        if( preStatus.matches(IStatus.ERROR) )
                        {
                            return preStatus;
                        }

                        IStatus status = null;

                        IProgressMonitor monitor = null;
                        if( externalMonitor == null )
                        {
                            // callers may pass no monitor
                            monitor = new NullProgressMonitor();
                        }
                        else
                        {
                            monitor = externalMonitor;
                        }

                        // The label becomes the task name; 100 is the total number of ticks that
                        // the splits below share.
                        SubMonitor subMonitor = SubMonitor.convert(monitor, getLabel(), 100);

                        try
                        {
                            // Progress is split 90 to 10: exec gets 90 of 100 ticks, and the
                            // remaining 10 go to either postExec0 or revertExec, never both.
                            status = exec(subMonitor.split(90), info);

                            if( OperationUtil.isOperationSuccessful(status) )
                            {
                                postExec0(subMonitor.split(10));
                            }
                            else
                            { // revert
                                if( status.matches(IStatus.ERROR) )
                                {
                                    Log.log(status);
                                }
                                // SUPPRESS_ISCANCELED keeps the revert running even if the user
                                // has already cancelled, so a cancelled operation still rolls back
                                // its changes.
                                revertExec(subMonitor.split(10, SubMonitor.SUPPRESS_ISCANCELED));
                            }
                        }
                        catch( final OperationCanceledException | MDFNonPersistentModelChangeException e )
                        {
                            // revert
                            revertExec(subMonitor.split(10, SubMonitor.SUPPRESS_ISCANCELED));

                            status = new Status(IStatus.CANCEL, "vellavex.operationsframework", e.getMessage(), //$NON-NLS-1$
                                    e);
                        }
                        catch( final IllegalAuthorityCreateException e )
                        {
                            // revert
                            revertExec(subMonitor.split(10, SubMonitor.SUPPRESS_ISCANCELED));

                            status = new Status(IStatus.ERROR, "vellavex.operationsframework", //$NON-NLS-1$
                                    IStatus.ERROR,
                                    Messages.getString("AbstractModelCommand.ExecutionError.IllegalAuthority", //$NON-NLS-1$
                                            getErrorLabel(), e.getDenyingBaseObject()), e);
                        }
                        catch( final Throwable e )
                        {
                            // A failure inside the revert wins over the original failure: the
                            // original is attached as suppressed to the revert failure, which is
                            // rethrown, unchecked types as they are and checked ones wrapped in
                            // ExecutionException.
                            try
                            {
                                // revert
                                revertExec(subMonitor.split(10, SubMonitor.SUPPRESS_ISCANCELED));
                            }
                            catch( final Throwable t )
                            {
                                t.addSuppressed(e);
                                if( t instanceof RuntimeException )
                                {
                                    throw (RuntimeException) t;
                                }
                                if( t instanceof Error )
                                {
                                    throw (Error) t;
                                }
                                throw new ExecutionException(t.getMessage(), t);
                            }
                            // Errors are rethrown only after the revert has run; all other
                            // throwables become an ERROR ResultStatus instead of propagating.
                            if( e instanceof Error )
                            {
                                throw (Error) e;
                            }
                            String message = Messages.getString("AbstractModelCommand.ExecutionError", //$NON-NLS-1$
                                    getErrorLabel());
                            if( e.getMessage() != null )
                            {
                                message += Messages.getString("AbstractModelCommand.ExecutionError.message", //$NON-NLS-1$
                                        e.getMessage());
                            }
                            status = new ResultStatus(IStatus.ERROR, "vellavex.operationsframework", message, e); //$NON-NLS-1$

                            try(IShortTermedServiceUse<IThrowableProcessor> serviceUse = new MandatoryOSGiServiceUse<IThrowableProcessor>(getClass(),
                                            IThrowableProcessor.class))
                            {
                                final IThrowableProcessor processor = serviceUse.getService();
                                // The throwable processor decides whether the exception is also
                                // logged; when it returns false the status is only returned, not
                                // logged.
                                final boolean log = processor.handleStatus(status);
                                if( log )
                                {
                                    Log.logException(
                                            Messages.getString("AbstractModelCommand.ExecutionError", //$NON-NLS-1$
                                                    getErrorLabel()), e);
                                }
                            }
                        }
                        finally
                        {
                            // done() is skipped after cancellation, so a cancelled monitor is not
                            // marked as finished.
                            if( !monitor.isCanceled() )
                            {
                                monitor.done();
                            }

                            // Unregistering happens in finally, so it runs on success, on failure
                            // and on revert alike, mirroring the registration at the start of
                            // execute.
                            if( _transactionUUID != null )
                            {
                                unregisterOperationOnOutermost();
                            }
                        }

                        return status;
                    }
                }, this, !_scopeModelOperationKind.isScopeEnabled());
            }
            catch( final Exception e )
            {
                return new Status(IStatus.ERROR,
                        "vellavex.operationsframework", "Failed to set transaction state", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Adds information about the connected models to the measurement point. The data store name is used as model
     * name.
     *
     * @param measuringPoint
     *            the measurement point
     * @param outermostPackages
     *            the outermost packages whose model information should be added to the measurement point. Must not be
     *            null.
     */
    private static void addModelInfosToMeasuringPoint(final MonitoringSamplingPointAutoClosable measuringPoint, final Set<MDFOutermostPackage> outermostPackages)
    {
        final List<String> modelNames = new ArrayList<String>(outermostPackages.size());

        for( final MDFOutermostPackage outermostPackage : outermostPackages )
        {
            // Blank or null data store names are left out; with no packages an empty list is still
            // recorded.
            String dataStoreName = outermostPackage.getDB().getLoginInfo().getDataStoreName();

            if( dataStoreName != null && !dataStoreName.isEmpty() )
            {
                modelNames.add(dataStoreName);
            }
        }

        measuringPoint.setExtraValue("operation.modelNames", modelNames); //$NON-NLS-1$
    }

    /**
     * Adds information about User to the measurement point
     *
     * @param measuringPoint
     *            the measurement point
     * @param outermostPackage
     *            the outermost package whose user information should be added to the measurement point. Must not be
     *            null.
     */
    private static void addUserInfoToMeasuringPoint(final MonitoringSamplingPointAutoClosable measuringPoint, final MDFOutermostPackage outermostPackage)
    {
        final String username = outermostPackage.getDB().getLoginInfo().getLogin();
        // The role is only recorded when a user name exists.
        if( username != null && !username.isEmpty() )
        {
            measuringPoint.setExtraValue(DataSensitiveAttributes.ACCOUNT_NAME.getAttributeName(), username);
            final String role = outermostPackage.getDB().getLoginInfo().getRoleName();
            if( role != null && !role.isEmpty() )
            {
                measuringPoint.setExtraValue(DataSensitiveAttributes.ROLE_NAME.getAttributeName(), role);
            }
        }
    }

    /**
     * Unregisters the transaction UUID in all outermost packages where this operation was not registered by the
     * thread.
     */
    private void unregisterOperationOnOutermost()
    {
        Set<MDFOutermostPackage> outermostPackages = getAllOutermostPackages();
        for( final MDFOutermostPackage outermost : outermostPackages )
        {
            // Only packages where registration returned FALSE are unregistered; TRUE entries stay
            // for the thread that registered them, and a missing entry yields null, which is
            // skipped as well.
            if( Boolean.FALSE.equals(_threadRegistered.get(outermost)) )
            {
                outermost.unregisterTransactionUUIDForOperation(_transactionUUID);
            }
        }
    }

    /**
     * @return all outermost packages which are present in this instance of operation.
     */
    @KeepSecretFromPublishedApi
    public Set<MDFOutermostPackage> getAllOutermostPackages()
    {
        final Set<MDFOutermostPackage> outermostPackages = new HashSet<MDFOutermostPackage>(_collectors.size());

        // collectors not connected to a repository are skipped
        for( IMDFUndoActionsCollector undoActionsCollector : _collectors )
        {
            // This method also guards against null collectors, which the other loops over
            // _collectors do not.
            if( undoActionsCollector != null && undoActionsCollector.getRepository() != null )
                outermostPackages.add(undoActionsCollector.getRepository());
        }
        return outermostPackages;
    }

    /**
     * register this operation with the transaction ID in all outermost-packages where it calls operations
     */
    private void registerOperationOnOutermost()
    {
        _threadRegistered = new HashMap<MDFOutermostPackage, Boolean>(2);

        Set<MDFOutermostPackage> outermostPackages = getAllOutermostPackages();
        for( final MDFOutermostPackage outermost : outermostPackages )
        {
            // The stored Boolean is what the package returns on registration;
            // unregisterOperationOnOutermost later uses it to decide whether to unregister.
            _threadRegistered.put(outermost, outermost.registerTransactionUUIDForOperation(_transactionUUID));
        }
    }

    /**
     * This will revert all actions created by this operation in ALL involved collectors.
     *
     * This is the counterpart to {@link #postExec0(IProgressMonitor)}.
     */
    @KeepSecretFromPublishedApi
    protected final void revertExec(final IProgressMonitor monitor)
    {
        // Artifact states are reverted before any collector is stopped or undone.
        handleFailedOperation();

        Log.printInfoText("Operation {0} gets reverted.", getLabel());

        final List<IMDFUndoActionsCollector> actionCollectors = getCollector();
        for( final IMDFUndoActionsCollector collector : actionCollectors )
        {
            final String executionId = _collector2ExecutionId.get(collector);

            // The actions are taken out before stopping or failing the collector, so they are not
            // lost when its state changes.
            final List<MDFUndoableAction> actions = collector.getAndResetAtomicUndoActions(executionId);
            // A recursive operation stops the collector normally; any other operation marks the
            // collector execution as failed.
            if( OperationUtil.isRecursiveOperation(getContexts(), collector) )
            {
                collector.stopExecution(new GProgressMonitorWrapper(monitor));
            }
            else
            {
                // set the collector state to error instead of stopping the execution
                Log.warning("Undo collectors state will be changed to error.");
                collector.executionFailed();
            }

            /*
             * The actions pulled out of the collector are appended to the actions already recorded for this operation
             * and all of them are undone together.
             */

            List<MDFUndoableAction> existingActions = _mapCollector2OperationActions.get(collector);
            // When nothing was recorded yet, the freshly pulled list is used directly; otherwise
            // the pulled actions are appended to the recorded list, mutating that stored list.
            if( existingActions == null || existingActions.isEmpty() )
            {
                existingActions = actions;
            }
            else
            {
                existingActions.addAll(actions);
            }
            collector.undo(null, existingActions, Collections.<MDFUndoableAction> emptyList());
        }
        // _reverted keeps postExec0 from stopping the collectors again; clearing the map
        // afterwards makes isAlreadyExecuted false, so the instance can be executed again.
        _reverted = true;
        /*
         * Furthermore, for simplicity, we also clear the model-Operation internal mapping and the triggered actions, so
         * a re-execution after this revert starts empty.
         */
        clearActions();

        // Perform additional steps which are specific to the operation for this revert.
        postRevertExec();
    }

    /**
     * Reverts missing artifact states of the repositories of all non-recursive collectors after a failed execution.
     */
    private void handleFailedOperation()
    {
        for( final IMDFUndoActionsCollector collector : _collectors )
        {
            // Recursive operations are skipped; this method only handles non-recursive collectors.
            if( OperationUtil.isRecursiveOperation(getContexts(), collector) )
            {
                continue;
            }
            if( collector == null )
            {
                continue;
            }
            final MDFOutermostPackage outermost = collector.getRepository();

            // The repository is assumed to implement IInternalMDFOutermostPackage; any other type
            // makes this cast throw ClassCastException.
            final IInternalMDFOutermostPackage iMDFOutermost = (IInternalMDFOutermostPackage)outermost;
            final IIgnoreCheckInStatesAndLocksResult checkInStatesAndLocksResult = iMDFOutermost.getIgnoreCheckInStatesAndLocksResult();
            if( checkInStatesAndLocksResult != null )
            {
                checkInStatesAndLocksResult.revertMissingArtifactStates();
            }
        }
    }

    /**
     * Here the operation can do some work after reverting the execution.
     */
    @KeepSecretFromPublishedApi
    protected void postRevertExec()
    {
        // do nothing by default
    }

    /**
     * This should be the last method to be called to finish the execution of this operation. Unless the operation was
     * reverted, the execution of the collectors is stopped.
     */
    @KeepSecretFromPublishedApi
    protected void postExec0(final IProgressMonitor monitor)
    {
        if( !_reverted )
        {
            stopCollectorsExecution(monitor);
        }
    }

    /**
     * @param collector
     *            collector
     * @return the actions according to collector
     */
    @KeepSecretFromPublishedApi
    public List<MDFUndoableAction> getUndoableActions(final IMDFUndoActionsCollector collector)
    {
        final List<MDFUndoableAction> undoableActions = _mapCollector2OperationActions.get(collector);
        if( undoableActions != null )
        {
            // A copy is returned, so callers cannot change the stored list.
            return new ArrayList<MDFUndoableAction>(undoableActions);
        }
        return Collections.emptyList();
    }

    /**
     * Stops the execution of all collectors and keeps their undo and triggered actions in this operation.
     * <p>
     * Be aware, that this method will not change the {@link #_reverted} property.
     * </p>
     */
    @KeepSecretFromPublishedApi
    protected void stopCollectorsExecution(final IProgressMonitor monitor)
    {
        final List<IMDFUndoActionsCollector> actionCollectors = getCollector();

        for( IMDFUndoActionsCollector collector : actionCollectors )
        {
            final String executionId = _collector2ExecutionId.get(collector);

            // An action goes out of timeline only when both the operation and this collector count
            // as out of timeline; in that case its actions go to the previous operation rather
            // than being kept here.
            final boolean outOfTimeline = OutOfTimelineUtil.isOutOfTimelineOperation(this)
                    && OutOfTimelineUtil.isOutOfTimeline(this, collector);
            if( outOfTimeline )
            {
                OutOfTimelineUtil.addTriggeredActionsToPreviousOperation(this, collector, executionId);
            }
            else
            {
                // The undo actions are taken before stopExecution; whatever the collector records
                // while stopping is fetched afterwards as triggered actions.
                final List<MDFUndoableAction> actions = collector.getAndResetAtomicUndoActions(executionId);
                _mapCollector2OperationActions.put(collector, actions);
            }

            collector.stopExecution(new GProgressMonitorWrapper(monitor));

            if( outOfTimeline )
            {
                OutOfTimelineUtil.addTriggeredActionsToPreviousOperation(this, collector, executionId);
            }
            else
            {
                _triggeredActionsHandler.addTriggeredActions(collector, collector.getAndResetAtomicUndoActions(executionId), false);
            }

            // now handle the post-exec code
            postExec();
        }
    }

    /**
     * Clears the actions of this operation (not from Collectors).
     */
    @KeepSecretFromPublishedApi
    protected void clearActions()
    {
        _mapCollector2OperationActions.clear();
        // A new handler is used instead of clearing the old one, so references to the old handler
        // keep their contents.
        _triggeredActionsHandler = new TriggeredActionsHandler();
    }

    /**
     * Hook called after the actions of a collector have been taken over when the execution was successful.
     */
    @PublishedMethod
    protected void postExec()
    {
        // nothing in here
    }

    /**
     * Do the internal and external pre-exec. This calls the pre-exec extension point and starts the execution of all
     * collectors.
     *
     * @return status from the execution of this method. It will match {@link IStatus#OK} until no problems occurs.
     *         Otherwise there are some errors.
     */
    @KeepSecretFromPublishedApi
    private IStatus internalAndExternalPreExec()
    {
        final IStatus status = additionalPreExec();
        if( status.matches(IStatus.ERROR) )
        {
            return status;
        }

        // The recorded actions are reset before the collectors start; the triggered actions stay, as
        // actions handed to this operation before it runs belong to it (a revert renews them).
        _mapCollector2OperationActions.clear();

        final List<IMDFUndoActionsCollector> actionCollectors = getCollector();
        for( IMDFUndoActionsCollector collector : actionCollectors )
        {
            String executionId = collector.startExecution();
            // A null execution id means this operation does not own this collector execution; no
            // id is stored, and later lookups for this collector return null.
            if( executionId != null )
            {
                String existingExecutionId = _collector2ExecutionId.get(collector);
                // An existing id here means an earlier id was never cleared; it is only logged,
                // and the new id replaces it.
                if( existingExecutionId != null )
                {
                    String id = "<empty>";
                    if( collector.getRepository().getDB().getContext() != null )
                    {
                        id = collector.getRepository().getDB().getContext().getId();
                    }

                    Log.errorMessage("Existing execution-id for operation {0} and context {1}: {2}.", //
                            getClass().getCanonicalName(), id, existingExecutionId);
                }
                // remember the execution id of this operation for the collector
                _collector2ExecutionId.put(collector, executionId);
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Template method for additional pre-exec. If it returns an error status, the operation is not executed.
     *
     * @return status of the pre execution. Can never be null.
     */
    @PublishedMethod
    protected IStatus additionalPreExec()
    {
        return Status.OK_STATUS;
    }

    /**
     * Flush update events from all contexts.
     */
    @KeepSecretFromPublishedApi
    public void flushUpdateEvents()
    {
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            collector.flushUpdateEvents();
        }
    }

    /**
     * Get all collectors.
     *
     * @return all collectors, which was registered in this operation.
     */
    @KeepSecretFromPublishedApi
    protected List<IMDFUndoActionsCollector> getCollector()
    {
        return _collectors;
    }

    /**
     * @param outermostPackage
     *            outermost package to query for an MDF undo history
     * @see org.eclipse.core.commands.operations.AbstractOperation#addContext(org.eclipse.core.commands.operations.IUndoContext)
     */
    @Override
    @KeepSecretFromPublishedApi
    public void addContext(final MDFOutermostPackage outermostPackage)
    {
        addContext(outermostPackage.getUndoManager());
    }

    /**
     * @param undoContext
     *            undo context
     * @see org.eclipse.core.commands.operations.AbstractOperation#addContext(org.eclipse.core.commands.operations.IUndoContext)
     */
    @Override
    @PublishedMethod
    public void addContext(final IUndoContext undoContext)
    {
        // A null context is ignored completely and not passed on to the superclass.
        if( undoContext == null )
        {
            return;
        }

        super.addContext(undoContext);

        final IMDFUndoActionsCollector undoActionsCollector = OperationUtil.extractUndoActionsCollectorFromUndoContext(undoContext);
        if( undoActionsCollector == null )
        {
            return;
        }
        // Duplicates are ignored, so every collector appears once in the list.
        if( !_collectors.contains(undoActionsCollector) )
        {
            _collectors.add(undoActionsCollector);
        }
    }

    /**
     * @param context
     *            context
     * @see org.eclipse.core.commands.operations.AbstractOperation#removeContext(org.eclipse.core.commands.operations.IUndoContext)
     */
    @Override
    @KeepSecretFromPublishedApi
    public void removeContext(final IUndoContext context)
    {
        super.removeContext(context);

        IMDFUndoActionsCollector undoActionsCollector = OperationUtil.extractUndoActionsCollectorFromUndoContext(context);
        if( undoActionsCollector == null )
        {
            return;
        }
        _collectors.remove(undoActionsCollector);
    }

    /**
     * Execute method. You have to implement this to get your wanted result. It runs inside a transaction over all
     * outermost packages of this operation.
     *
     * @param monitor
     *            progress monitor
     * @param info
     *            some info
     *
     * @return IStatus ok or error
     * @throws ExecutionException
     *             execution failed
     */
    @PublishedMethod
    public abstract IStatus exec(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

    /**
     * Redoes the actions recorded by this operation.
     *
     * @param monitor
     *            progress monitor
     * @param info
     *            some info
     *
     * @return IStatus ok or error
     * @throws ExecutionException
     *             redo failed
     */
    @Override
    @PublishedMethod
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            List<MDFUndoableAction> undoActionList = _mapCollector2OperationActions.get(collector);
            List<MDFUndoableAction> triggeredActions = _triggeredActionsHandler.getTriggeredActionsForCollector(collector);
            // The collector is only called when there is something to redo; a null action list is
            // still passed when only triggered actions exist.
            if( (undoActionList != null && !undoActionList.isEmpty()) || !triggeredActions.isEmpty() )
            {
                collector.redo(null, undoActionList, triggeredActions);
            }
        }

        /**
         * When running the redo, the _isUndone has to be resetted.
         */
        _isUndone = false;

        return new Status(IStatus.OK, "vellavex.operationsframework", //$NON-NLS-1$
                IStatus.OK, Messages.getString("AbstractModelOperation.RedoOK"), null); //$NON-NLS-1$
    }

    /**
     * Undoes the actions recorded by this operation.
     *
     * @param monitor
     *            progress monitor
     * @param info
     *            some info
     *
     * @return IStatus ok or error
     * @throws ExecutionException
     *             undo failed
     */
    @Override
    @PublishedMethod
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            List<MDFUndoableAction> undoActionList = _mapCollector2OperationActions.get(collector);
            List<MDFUndoableAction> triggeredActions = _triggeredActionsHandler.getTriggeredActionsForCollector(collector);
            // As in redo, collectors without recorded or triggered actions are not called.
            if( (undoActionList != null && !undoActionList.isEmpty()) || !triggeredActions.isEmpty() )
            {
                collector.undo(null, undoActionList, triggeredActions);
            }
        }

        /**
         * When running the undo, the _isUndone has to be set.
         */
        _isUndone = true;

        return new Status(IStatus.OK, "vellavex.operationsframework", //$NON-NLS-1$
                IStatus.OK, Messages.getString("AbstractModelOperation.UndoOK"), null); //$NON-NLS-1$
    }

    /**
     * @return true if every collector with an execution id of this operation can undo
     * @see org.eclipse.core.commands.operations.IUndoableOperation#canUndo()
     */
    @Override
    @KeepSecretFromPublishedApi
    public boolean canUndo()
    {
        boolean canUndo = true;
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            String executionId = _collector2ExecutionId.get(collector);
            // Collectors without an execution id from this operation do not change the result; a
            // false from any collector ends the loop.
            if( executionId != null )
            {
                canUndo = collector.canUndo();
            }
            if( !canUndo )
            {
                break;
            }
        }

        return canUndo;
    }

    /**
     * @return true if redo is possible
     * @see org.eclipse.core.commands.operations.IUndoableOperation#canRedo()
     */
    @Override
    @KeepSecretFromPublishedApi
    public boolean canRedo()
    {
        boolean canRedo = true;
        for( IMDFUndoActionsCollector collector : getCollector() )
        {
            // Unlike canUndo, every collector counts here, whether or not it has an execution id.
            canRedo = collector.canRedo();
            if( !canRedo )
            {
                break;
            }
        }

        return canRedo;
    }

    /**
     * Gibt Auskunft darüber, ob innerhalb dieser Operation sich Aktionen befinden, die im Undo-Stack relevant sind.
     *
     * @return ist <code>true</code>, falls für mindestens einen Collector Aktionen gespeichert sind.
     */
    @KeepSecretFromPublishedApi
    protected boolean hasAtomicUndoActions()
    {
        for( final List<MDFUndoableAction> operationAction : _mapCollector2OperationActions.values() )
        {
            // Assumes no null list is stored in the map, unlike isAlreadyExecuted, which checks
            // for null.
            if( operationAction.isEmpty() )
            {
                continue;
            }
            else
            {
                return true;
            }
        }

        return false;
    }


    /**
     * @param collector
     *            the collector the actions belong to
     * @param additionalSyncActions
     *            a list of additional synchronization actions
     * @param diagramSyncActions
     *            is <code>true</code> if these actions are diagram sync actions
     */
    @Override
    @KeepSecretFromPublishedApi
    public void addTriggeredActions(final IMDFUndoActionsCollector collector, final List<MDFUndoableAction> additionalSyncActions, final boolean diagramSyncActions)
    {
        _triggeredActionsHandler.addTriggeredActions(collector, additionalSyncActions, diagramSyncActions);
    }

    /**
     * @param collector
     *            collector
     * @return the triggered actions according to collector
     */
    @Override
    @KeepSecretFromPublishedApi
    public List<MDFUndoableAction> removeTriggeredActions(final IMDFUndoActionsCollector collector)
    {
        return _triggeredActionsHandler.getAndRemoveTriggeredActionsForCollector(collector);
    }

    /**
     * @param uuid identifier for transaction to be registered in all outermost packages which are affected by this
     *            operation
     */
    @Override
    @KeepSecretFromPublishedApi
    public void setTransactionUUIDToRegister(final String uuid)
    {
        _transactionUUID = uuid;
    }

    @Override
    @KeepSecretFromPublishedApi
    public String getRegisteredTransactionUUID()
    {
        return _transactionUUID;
    }

    /**
     * @param collector
     *            effected collector
     * @param executionId
     *            new execution id to be set
     */
    @Override
    @KeepSecretFromPublishedApi
    public void setActionCollectorsExecutionId(final IMDFUndoActionsCollector collector, final String executionId)
    {
        _collector2ExecutionId.put(collector, executionId);
    }

    /**
     * @param collector
     *            effected collector
     * @return the execution ID of this operation for the given collector
     */
    @KeepSecretFromPublishedApi
    protected String getExecutionId(final IMDFUndoActionsCollector collector)
    {
        return _collector2ExecutionId.get(collector);
    }

    /**
     * @see IUndoableOperationWithStatus#canExecuteWithStatus()
     */
    @Override
    @KeepSecretFromPublishedApi
    public IStatus canExecuteWithStatus()
    {
        final boolean canExecute = canExecute();
        if( !canExecute )
        {
            // Code 3 is the same status code used in every can...WithStatus method.
            return new OperationStatus(IStatus.ERROR,
                    "vellavex.operationsframework", OperationStatus.OPERATION_INVALID, getDefaultMessageForCanExecute(), null); //$NON-NLS-1$
        }

        return Status.OK_STATUS;
    }

    /**
     * @see IUndoableOperationWithStatus#getDefaultMessageForCanExecute()
     */
    @Override
    @KeepSecretFromPublishedApi
    public String getDefaultMessageForCanExecute()
    {
        return Messages.getString("AbstractModelOperation.CanExecute.DefaultMessage"); //$NON-NLS-1$
    }

    /**
     * @see IUndoableOperationWithStatus#canRedoWithStatus()
     */
    @Override
    @KeepSecretFromPublishedApi
    public IStatus canRedoWithStatus()
    {
        final boolean canRedo = canRedo();
        if( !canRedo )
        {
            return new OperationStatus(IStatus.ERROR,
                    "vellavex.operationsframework", OperationStatus.OPERATION_INVALID, getDefaultMessageForCanRedo(), null); //$NON-NLS-1$
        }

        return Status.OK_STATUS;
    }

    /**
     * @return the default message if redo is not possible
     */
    private static String getDefaultMessageForCanRedo()
    {
        return Messages.getString("AbstractModelOperation.CanRedo.DefaultMessage"); //$NON-NLS-1$
    }

    /**
     * @see IUndoableOperationWithStatus#canUndoWithStatus()
     */
    @Override
    @KeepSecretFromPublishedApi
    public IStatus canUndoWithStatus()
    {
        final boolean canUndo = canUndo();
        if( !canUndo )
        {
            return new OperationStatus(IStatus.ERROR,
                    "vellavex.operationsframework", OperationStatus.OPERATION_INVALID, getDefaultMessageForCanUndo(), null); //$NON-NLS-1$
        }

        return Status.OK_STATUS;
    }

    /**
     * @return the default message if undo is not possible
     */
    private static String getDefaultMessageForCanUndo()
    {
        return Messages.getString("AbstractModelOperation.CanUndo.DefaultMessage"); //$NON-NLS-1$
    }

    /**
     * @see IUndoableOperationWithStatus#isUndone()
     */
    @Override
    @KeepSecretFromPublishedApi
    public final boolean isUndone()
    {
        return _isUndone;
    }

    /**
     * Determines if the operation should prevent user interactions when objects have to be locked.
     *
     * @return <code>true</code> if user interactions should be prevented, <code>false</code> otherwise
     */
    @Override
    @KeepSecretFromPublishedApi
    public boolean preventUserInteractionForLock()
    {
        return _disableUserInteractionsForLock;
    }

    /**
     * Determines if the operation should prevent user interactions when objects have to be checked out.
     *
     * @return <code>true</code> if user interactions are prevented, <code>false</code>, otherwise
     */
    @Override
    @KeepSecretFromPublishedApi
    public boolean preventUserInteractionForCheckOut()
    {
        return _disableUserInteractionsForCheckOut;
    }

    /**
     * @param disableUserInteractionsForCheckOut
     *            Should this operation disable user interactions for checkout?
     */
    @Override
    @KeepSecretFromPublishedApi
    public void setPreventUserInteractionForCheckOut(final boolean disableUserInteractionsForCheckOut)
    {
        _disableUserInteractionsForCheckOut = disableUserInteractionsForCheckOut;
    }

    /**
     * @param disable
     *            Should this operation disable user interactions for lock?
     */
    @Override
    @KeepSecretFromPublishedApi
    public void setPreventUserInteractionForLock(final boolean disable)
    {
        _disableUserInteractionsForLock = disable;
    }

    /**
     * @return the unique id of this operation
     */
    @Override
    @KeepSecretFromPublishedApi
    public String getId()
    {
        return _undoUuid;
    }

    /**
     * @param monitor
     *            monitor of the operation
     * @param info
     *            other info
     * @return always null by default
     * @throws ExecutionException
     *             not thrown by default
     */
    @Override
    @KeepSecretFromPublishedApi
    public IStatus undoAndRemoveOutOfTimelineTriggeredAction(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        return null;
    }

    @Override
    @KeepSecretFromPublishedApi
    public void removeOutOfTimelineMarkOfTriggeredActions()
    {
        // nothing to do by default
    }

    @Override
    @KeepSecretFromPublishedApi
    public void removeOutOfTimelineTriggeredActions()
    {
        // nothing to do by default
    }

    /**
     * @return always <i>false</i>.
     */
    @KeepSecretFromPublishedApi
    protected boolean checkMemoryHighWatermark()
    {
        return false;
    }

    /**
     * Adapt to a different object. String will represent the label of the operation.
     *
     * @param adapter
     *            the adapter to get
     * @return the adapter instance or null
     */
    @Override
    @PublishedMethod
    public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter)
    {
        if( String.class == adapter )
        {
            // The String adapter combines the class name and label, such as "pkg.MyOp:Rename" for
            // the label "Rename".
            return getClass().getName() + ":" + getLabel(); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    @KeepSecretFromPublishedApi
    public void transferUndoActions(final ITriggeredActionContainer undoActionTarget, final IMDFUndoActionsCollector collector)
    {
        // Recorded undo actions are handed over as triggered actions and stay in the map; the
        // triggered actions, by contrast, are removed from this operation.
        List<MDFUndoableAction> undoActions = _mapCollector2OperationActions.get(collector);
        if( undoActions != null )
        {
            undoActionTarget.addTriggeredActions(collector, undoActions, false);
        }

        List<MDFUndoableAction> triggeredActions = _triggeredActionsHandler.getAndRemoveTriggeredActionsForCollector(collector);
        undoActionTarget.addTriggeredActions(collector, triggeredActions, false);
    }

    private String getErrorLabel()
    {
        String label = getLabel();
        // Falls back to the class name so error messages never show an empty label.
        if( label == null || label.isEmpty() )
        {
            label = getClass().getName();
        }
        return label;
    }
}
