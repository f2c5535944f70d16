/*
 * Stand-in for the model framework's repository implementation: a small in-memory model repository.
 */
package vi.mdf.nodsl.modeling.internal;

import com.itiv.generalStore.model.ContextRegistry;
import com.itiv.generalStore.model.MDFRuntimeException;
import com.itiv.generalStore.utilities.GProgressMonitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.IShadowableObject;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.impl.RunStates;

import vellavex.deltamodel.DeltaModel;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.DatabaseSupportKnowledge;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.LoginInfo;
import vellavex.mdf.MdfScopeHandler;
import vellavex.mdf.deltamodel.IConflictResult;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

import vi.mdf.nodsl.modeling.util.context.GModelContext;
import vi.mdf.nodsl.modeling.util.event.AbstractHookingMDFReadOnlySummarizableFeatureListener;
import vi.mdf.nodsl.modeling.util.modification.LockTable;

/**
 * An in-memory model repository; it is also its own database access ({@link #getDB()}).
 * <p>
 * Model objects ({@link MDFObjectImpl}) are created, changed and deleted through it. Each change is handed to
 * the attached undo manager as an undo action that really reverts and re-applies it, recorded in the delta model
 * and in the current ignore-checks scope, and reported to the feature listeners as the event policy says:
 * {@link EVENT_POLICY#IMMEDIATE} at once, otherwise when no operation or transaction runs (or on
 * {@link #flushEvents(IProgressMonitor)}). Changes replayed by undo and redo reach the listeners and the scope,
 * not the undo manager or the delta model.
 * <p>
 * A model type {@code X} (an interface extending {@link MDFObject}; {@link MDFFile} subtypes give file objects)
 * has, as in the JMI mapping, the class proxy interface {@code XClass extends MDFClass<X>}, needed to create files.
 */
public class MDFRepository implements IInternalMDFOutermostPackage, IMDFModelAccess<GModelContext, LoginInfo>, IOutermostPackage<MDFObject> {

	private static final String CLASS_PROXY_SUFFIX = "Class"; //$NON-NLS-1$

	/** The modes the {@code execWith...} handles, {@link #operation()} and transactions set. */
	private enum Mode {
		OPERATION, TRANSACTION, STRUCTURED_SYNC_CHECK_DISABLED, EXTENDED_MOVE_DISABLED, SYNC_CONTAINERS_DISABLED,
		CHANGE_DOCUMENTATION_DISABLED, AUTHORITY_MANAGEMENT_DISABLED, DYNAMIC_LOAD_DISABLED, READ_ONLY_CHANGE_ALLOWED,
		REUSE_UNIT_CONSTRAINTS_CHECK_DISABLED, LOWER_BOUND_CHECK_DISABLED, FULL_READ_ONLY, FILE_ANALYSIS_DISABLED
	}

	private final GModelContext _context;
	private final LoginInfo _loginInfo;
	private final DatabaseSupportKnowledge _databaseSupportKnowledge;
	private final DeltaModel _deltaModel = new DeltaModel(this::contains);
	private final IMDFFileManager _fileManager = new MDFFileManager(this);
	private final MdfScopeHandler _scopeHandler = new MdfScopeHandler();
	private final Map<String, MDFObjectImpl> _objects = new LinkedHashMap<>();
	private final List<AbstractHookingMDFReadOnlySummarizableFeatureListener> _listeners = new CopyOnWriteArrayList<>();
	private final List<MDFFeatureEvent> _pendingEvents = new ArrayList<>();
	private final Set<Mode> _modes = EnumSet.noneOf(Mode.class);
	private final ThreadLocal<Deque<String>> _threadTransactionUUIDs = ThreadLocal.withInitial(ArrayDeque::new);
	private final Set<String> _mainOperationTransactionUUIDs = ConcurrentHashMap.newKeySet();
	private final Deque<IgnoreCheckInStatesAndLocksScope> _openedIgnoreScopes = new ArrayDeque<>();
	private IgnoreCheckInStatesAndLocksScope _ignoreScope;
	private MDFUndoManager _undoManager;
	private EVENT_POLICY _eventPolicy = EVENT_POLICY.DEFERRED;
	private int _operationCount;
	private boolean _fullReadOnly;
	private int _objectStatusFlagsConsideredForUndo;

	/**
	 * Opens a local repository (no server connection, no data store name, login or role).
	 *
	 * @param contextId the id of its context, registered in the {@link ContextRegistry}
	 */
	public MDFRepository(String contextId) {
		this(contextId, null, new LoginInfo(null, null, null), false);
	}

	/**
	 * Opens a repository connected to a model server. Repositories opened on the same data store share its
	 * server (e.g. its locks) and should create the same objects with the same ids.
	 *
	 * @param contextId the id of its context, registered in the {@link ContextRegistry}
	 * @param dataStoreName the data store (server model) name
	 * @param login the user's login
	 * @param roleName the user's role
	 */
	public MDFRepository(String contextId, String dataStoreName, String login, String roleName) {
		this(contextId, null, new LoginInfo(dataStoreName, login, roleName), true);
	}

	private MDFRepository(String contextId, String originalContextId, LoginInfo loginInfo, boolean serverConnection) {
		_context = originalContextId == null ? new GModelContext(contextId, this) : new GModelContext.AddOn(contextId, this, originalContextId);
		_loginInfo = loginInfo;
		_databaseSupportKnowledge = new DatabaseSupportKnowledge(serverConnection);
		ContextRegistry.getDefault().register(_context);
	}

	/**
	 * Opens a local repository in an add-on context: operations on it also belong to the undo context of the
	 * original context's repository.
	 *
	 * @return the repository
	 */
	public static MDFRepository openAddOn(String contextId, String originalContextId) {
		return new MDFRepository(contextId, originalContextId, new LoginInfo(null, null, null), false);
	}

	// ---- model objects

	/**
	 * Creates a model object, recorded as a change (and as a change of the owner's feature).
	 *
	 * @param type the model type
	 * @param owner the owner, {@code null} for a root object
	 * @param feature the owner's feature that is to list the object (e.g. the name of a composite reference), or {@code null}
	 * @param mofId the object's id, or {@code null} for a new unique one
	 * @return the new object ({@link MDFFile} for a file type)
	 * @throws IllegalArgumentException if the id is taken, the owner is not in this repository or a feature has no owner
	 */
	public MDFObject createObject(Class<? extends MDFObject> type, MDFObject owner, String feature, String mofId) {
		return create(type, owner, feature, mofId, Map.of());
	}

	MDFObjectImpl create(Class<? extends MDFObject> type, MDFObject owner, String feature, String mofId, Map<String, Object> values) {
		String id = mofId != null ? mofId : UUID.randomUUID().toString();
		if (_objects.containsKey(id) || (owner != null ? !contains(owner) : feature != null)) {
			throw new IllegalArgumentException("Cannot create " + id + " under " + owner + " in " + this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		MDFObjectImpl object = MDFFile.class.isAssignableFrom(type) ? new MDFObjectImpl.File(this, id, type, owner, feature)
				: new MDFObjectImpl(this, id, type, owner, feature);
		values.forEach(object::put);
		change(object, null, Boolean.TRUE, false);
		if (feature != null) {
			setValue(owner, feature, listing(owner, feature, object, true));
		}
		return object;
	}

	/**
	 * Deletes the object and the objects it owns, recorded as changes.
	 *
	 * @throws IllegalArgumentException if the object is not in this repository
	 */
	public void deleteObject(MDFObject object) {
		if (!contains(object)) {
			throw new IllegalArgumentException(object + " is not in " + this); //$NON-NLS-1$
		}
		MDFObjectImpl impl = (MDFObjectImpl)object;
		if (impl.getOwnerFeature() != null) {
			setValue(impl.getOwner(), impl.getOwnerFeature(), listing(impl.getOwner(), impl.getOwnerFeature(), object, false));
		}
		getOwnedObjects(object, MDFObject.class).forEach(this::deleteObject);
		change(impl, null, Boolean.FALSE, false);
	}

	/** @return the owner's list feature with the object added or removed */
	private static List<Object> listing(MDFObject owner, String feature, MDFObject object, boolean add) {
		List<Object> list = new ArrayList<>();
		if (owner.refGetValue(feature) instanceof Collection<?> values) {
			list.addAll(values);
		}
		if (add) {
			list.add(object);
		} else {
			list.remove(object);
		}
		return list;
	}

	/** @return the objects owned by the owner (the root objects for {@code null}) whose model type is the type or a subtype */
	public List<MDFObject> getOwnedObjects(MDFObject owner, Class<?> type) {
		return _objects.values().stream().filter(object -> object.getOwner() == owner && type.isAssignableFrom(object.getType()))
				.collect(Collectors.toList());
	}

	/** @return whether the object is in this repository: created and not deleted */
	public boolean contains(MDFObject object) {
		return object != null && _objects.get(object.refMofId()) == object;
	}

	/** @return whether changes are accepted: not in full read-only mode, or read-only changes are allowed */
	boolean isChangeAllowed() {
		return !(_fullReadOnly || _modes.contains(Mode.FULL_READ_ONLY)) || _modes.contains(Mode.READ_ONLY_CHANGE_ALLOWED);
	}

	/**
	 * @return whether the current user has the object checked out: on a local repository every object is; the
	 *         stand-in's server knows no check-out apart from the lock, so there the user must hold its lock
	 */
	boolean isCheckedOut(MDFObject object) {
		return contains(object) && LockTable.isHeldByUser(this, object.refMofId());
	}

	/** Sets a feature; a collection is stored as an unmodifiable list. */
	void setValue(MDFObject object, String feature, Object value) {
		if (!contains(object)) {
			throw new IllegalStateException(object + " is not in " + this); //$NON-NLS-1$
		}
		Object stored = value instanceof Collection<?> values ? Collections.unmodifiableList(new ArrayList<>(values)) : value;
		change((MDFObjectImpl)object, feature, stored, false);
	}

	/** Applies a value again for the undo or redo of a change. */
	void replay(MDFObjectImpl object, String feature, Object value) {
		change(object, feature, value, true);
	}

	/** Changes a feature, or (feature {@code null}) puts the object into or takes it out of the repository. */
	private void change(MDFObjectImpl object, String feature, Object value, boolean replay) {
		if (!isChangeAllowed()) {
			throw new IllegalStateException(this + " is in full read-only mode."); //$NON-NLS-1$
		}
		Object oldValue = feature == null ? Boolean.valueOf(contains(object)) : object.refGetValue(feature);
		if (!replay && _undoManager != null) {
			_undoManager.enlistUndo(ModelChange.of(this, object, feature, oldValue, value));
		}
		if (feature != null) {
			object.put(feature, value);
		} else if (Boolean.TRUE.equals(value)) {
			_objects.put(object.refMofId(), object);
		} else {
			_objects.remove(object.refMofId());
		}
		if (!replay) {
			_deltaModel.recordChange(object);
		}
		if (_ignoreScope != null) {
			_ignoreScope.recordChange(object, feature);
		}
		// the stand-in merges no server updates into the model: no change is caused by merging
		_pendingEvents.add(new MDFFeatureEvent(object, feature, oldValue, value, false));
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE || isIdle()) {
			deliverEvents();
		}
	}

	// ---- feature events

	/** Registers a feature listener. */
	public void addFeatureListener(AbstractHookingMDFReadOnlySummarizableFeatureListener listener) {
		_listeners.add(listener);
	}

	/** Removes a feature listener. */
	public void removeFeatureListener(AbstractHookingMDFReadOnlySummarizableFeatureListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public void setEventPolicy(EVENT_POLICY eventPolicy) {
		_eventPolicy = eventPolicy;
		if (eventPolicy == EVENT_POLICY.IMMEDIATE) {
			deliverEvents();
		}
	}

	private boolean isIdle() {
		return _operationCount == 0 && !_modes.contains(Mode.OPERATION) && !_modes.contains(Mode.TRANSACTION);
	}

	/** Hands the pending events to the listeners, in full read-only mode. */
	private void deliverEvents() {
		if (_pendingEvents.isEmpty()) {
			return;
		}
		List<MDFFeatureEvent> events = List.copyOf(_pendingEvents);
		_pendingEvents.clear();
		try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode()) {
			for (AbstractHookingMDFReadOnlySummarizableFeatureListener listener : _listeners) {
				listener.eventsOccured(events);
			}
		}
	}

	@Override
	public void flushEvents(GProgressMonitor monitor) {
		deliverEvents();
	}

	@Override
	public void flushEvents(IProgressMonitor monitor) {
		deliverEvents();
	}

	// ---- undo manager, operations, transactions

	@Override
	public void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException {
		if (_undoManager != null && _undoManager != undoManager) {
			throw new TooManyListenersException(this + " already has the undo manager " + _undoManager); //$NON-NLS-1$
		}
		_undoManager = undoManager;
	}

	@Override
	public void removeUndoManager(MDFUndoManager undoManager) {
		if (_undoManager == undoManager) {
			_undoManager = null;
		}
	}

	@Override
	public MDFUndoManager getUndoManager() {
		return _undoManager;
	}

	@Override
	public int resetOperationCount(MDFUndoManager undoManager) {
		if (undoManager != _undoManager) {
			throw new IllegalArgumentException(undoManager + " is not the undo manager of " + this); //$NON-NLS-1$
		}
		int count = _operationCount;
		_operationCount = 0;
		deliverEventsIfIdle();
		return count;
	}

	@Override
	public int getOperationCount() {
		return _operationCount;
	}

	@Override
	public void operationStarted() {
		_operationCount++;
	}

	@Override
	public void operationFinished() {
		endOperation();
	}

	@Override
	public void operationFinished(GProgressMonitor monitor) {
		endOperation();
	}

	@Override
	public void operationFailed() {
		endOperation();
	}

	/** Counts an operation as ended (not below 0: the count may have been reset meanwhile). */
	private void endOperation() {
		if (_operationCount > 0) {
			_operationCount--;
		}
		deliverEventsIfIdle();
	}

	private void deliverEventsIfIdle() {
		if (isIdle()) {
			deliverEvents();
		}
	}

	@Override
	public Object runWithStates(Callable<?> callable, List<RunStates> states, Map<RunStates, Object> parameters) throws Exception {
		if (!states.contains(RunStates.TRANSACTIONAL)) {
			return callable.call();
		}
		try (MDFAutoCloseable transaction = exec(Mode.TRANSACTION)) {
			return callable.call();
		}
	}

	@Override
	public Object runTransactional(Callable<?> callable, IAdaptable info) {
		try {
			return runWithStates(callable, List.of(RunStates.TRANSACTIONAL), Map.of());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MDFRuntimeException(e);
		}
	}

	@Override
	public boolean registerTransactionUUIDForOperation(String uuid) {
		Deque<String> uuids = _threadTransactionUUIDs.get();
		if (uuids.contains(uuid) || _mainOperationTransactionUUIDs.contains(uuid)) {
			return true;
		}
		uuids.push(uuid);
		return false;
	}

	@Override
	public void unregisterTransactionUUIDForOperation(String uuid) {
		_threadTransactionUUIDs.get().remove(uuid);
	}

	@Override
	public String getThreadLocalTransactionUUID() {
		return _threadTransactionUUIDs.get().peek();
	}

	@Override
	public void registerMainOperationTransactionUUID(String uuid) {
		_mainOperationTransactionUUIDs.add(uuid);
	}

	@Override
	public void deregisterMainOperationTransactionUUID(String uuid) {
		_mainOperationTransactionUUIDs.remove(uuid);
	}

	// ---- ignore-checks scopes

	@Override
	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return execWithIgnoreCheckInStatesAndLocks(false);
	}

	@Override
	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks(boolean revokeNeutralChanges) {
		IgnoreCheckInStatesAndLocksScope outer = _ignoreScope;
		_ignoreScope = new IgnoreCheckInStatesAndLocksScope(this, outer, revokeNeutralChanges, () -> _ignoreScope = outer);
		return _ignoreScope;
	}

	@Override
	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return _ignoreScope;
	}

	@Override
	public void openIgnoreCheckInStatesAndLocks() {
		_openedIgnoreScopes.push((IgnoreCheckInStatesAndLocksScope)execWithIgnoreCheckInStatesAndLocks());
	}

	@Override
	public void closeIgnoreCheckInStatesAndLocks() {
		if (!_openedIgnoreScopes.isEmpty()) {
			_openedIgnoreScopes.pop().close();
		}
	}

	// ---- modes

	/** Sets the mode until the handle is closed, then restores it. */
	private MDFAutoCloseable exec(Mode mode) {
		boolean wasSet = !_modes.add(mode);
		return () -> {
			if (!wasSet) {
				_modes.remove(mode);
				deliverEventsIfIdle();
			}
		};
	}

	@Override
	public MDFAutoCloseable operation() {
		return exec(Mode.OPERATION);
	}

	@Override
	public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
		return exec(Mode.STRUCTURED_SYNC_CHECK_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithDisabledExtendedMove() {
		return exec(Mode.EXTENDED_MOVE_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return exec(Mode.SYNC_CONTAINERS_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithChangeDocumentationDisabled() {
		return exec(Mode.CHANGE_DOCUMENTATION_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return exec(Mode.AUTHORITY_MANAGEMENT_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithDynamicLoadDisabled() {
		return exec(Mode.DYNAMIC_LOAD_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithAllowedReadOnlyChange() {
		return exec(Mode.READ_ONLY_CHANGE_ALLOWED);
	}

	@Override
	public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
		return exec(Mode.REUSE_UNIT_CONSTRAINTS_CHECK_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithLowerBoundViolationCheckDisabled() {
		return exec(Mode.LOWER_BOUND_CHECK_DISABLED);
	}

	@Override
	public MDFAutoCloseable execWithFullReadOnlyMode() {
		return exec(Mode.FULL_READ_ONLY);
	}

	@Override
	public MDFAutoCloseable execWithDisabledFileAnalysis() {
		return exec(Mode.FILE_ANALYSIS_DISABLED);
	}

	@Override
	public void enableFullReadOnlyMode() {
		_fullReadOnly = true;
	}

	@Override
	public int getObjectStatusFlagConsideredForUndo() {
		return _objectStatusFlagsConsideredForUndo;
	}

	@Override
	public void addObjectStatusFlagConsideredForUndo(int flags) {
		_objectStatusFlagsConsideredForUndo |= flags;
	}

	@Override
	public void setObjectStatusFlagConsideredForUndo(int flags) {
		_objectStatusFlagsConsideredForUndo = flags;
	}

	// ---- time slices: the stand-in opens none

	/** @return {@code false}: the stand-in opens no time slices */
	@Override
	public boolean isTimeSliceActive() {
		return false;
	}

	/** Nothing to check: the stand-in opens no time slices. */
	@Override
	public void checkTimeSliceTransaction(boolean ensureShadowArtifact) {
		// no time slice, so no time-slice transaction to check
	}

	/** @return the object itself: without a time slice there are no shadows */
	@Override
	public IShadowableObject getShadowArtifact(IShadowableObject object, boolean ensureShadowArtifact) {
		return object;
	}

	// ---- database access, scope, files

	/** @return this repository, which is its own database access */
	@Override
	public MDFRepository getDB() {
		return this;
	}

	@Override
	public IDeltaModel getDeltaModel() {
		return _deltaModel;
	}

	@Override
	public LoginInfo getLoginInfo() {
		return _loginInfo;
	}

	@Override
	public GModelContext getContext() {
		return _context;
	}

	/** @return {@code false}: the stand-in's database is never backed up or restored */
	@Override
	public boolean isInBackupOrRestore() {
		return false;
	}

	@Override
	public DatabaseSupportKnowledge getDatabaseSupportKnowledge() {
		return _databaseSupportKnowledge;
	}

	/** @return the given status: the stand-in's server holds no model data to fetch after a conflict */
	@Override
	public IStatus performPostOperationUpdateAfterConflict(IConflictResult conflictResult, IStatus status, IProgressMonitor monitor) {
		return status;
	}

	@Override
	public MdfScopeHandler getMdfScopeHandler() {
		return _scopeHandler;
	}

	@Override
	public IMDFFileManager getFileManager() {
		return _fileManager;
	}

	/**
	 * @return the meta-object of the model type {@code X}; its interface class is {@code XClass}
	 * @throws IllegalArgumentException if there is no interface {@code XClass extends MDFClass}
	 */
	@Override
	public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> type) {
		Class<?> classProxy = load(type.getName() + CLASS_PROXY_SUFFIX, type, MDFClass.class);
		return () -> classProxy;
	}

	/** @return the model type {@code X} of the class proxy interface {@code XClass} */
	static Class<?> getModelType(Class<?> classProxy) {
		String name = classProxy.getName();
		return load(name.endsWith(CLASS_PROXY_SUFFIX) ? name.substring(0, name.length() - CLASS_PROXY_SUFFIX.length()) : name, classProxy,
				MDFObject.class);
	}

	private static Class<?> load(String name, Class<?> neighbour, Class<?> supertype) {
		try {
			Class<?> loaded = Class.forName(name, false, neighbour.getClassLoader());
			if (supertype.isAssignableFrom(loaded)) {
				return loaded;
			}
		} catch (ClassNotFoundException e) {
			// reported below
		}
		throw new IllegalArgumentException("No " + supertype.getSimpleName() + " interface " + name //$NON-NLS-1$ //$NON-NLS-2$
				+ " (a model type X needs the class proxy interface XClass extends MDFClass<X>)"); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return "MDFRepository[" + _context.getId() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
