/*
 * Stand-in for the model framework's MDFOutermostPackage: a model repository.
 */
package ru.novosoft.mdf.ext;

import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.impl.RunStates;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MdfScopeHandler;
import vellavex.mdf.filesupport.IMDFFileManager;

/** A model repository: it holds model objects and reports their changes to its undo manager and listeners. */
public interface MDFOutermostPackage {

	/** When feature events reach the listeners of a repository. */
	enum EVENT_POLICY {
		/** Each change is reported at once. */
		IMMEDIATE,
		/** Changes are collected and reported on a flush or when the running operation or transaction ends. */
		DEFERRED
	}

	/** @return the database access of the repository */
	IMDFModelAccess<?, ?> getDB();

	/**
	 * Attaches the undo manager that gets every model change.
	 *
	 * @throws TooManyListenersException if another undo manager is attached
	 */
	void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException;

	/** Detaches the undo manager if it is the attached one. */
	void removeUndoManager(MDFUndoManager undoManager);

	/** @return the attached undo manager, or {@code null} */
	MDFUndoManager getUndoManager();

	/** Sets when feature events are reported. */
	void setEventPolicy(EVENT_POLICY eventPolicy);

	/**
	 * Registers the transaction UUID of an operation for the current thread.
	 *
	 * @return {@code true} if the UUID joins a transaction already running (the caller must not unregister it),
	 *         {@code false} if it was newly registered
	 */
	boolean registerTransactionUUIDForOperation(String uuid);

	/** Removes the transaction UUID from the current thread. */
	void unregisterTransactionUUIDForOperation(String uuid);

	/** Registers the UUID of a main operation's transaction, which operations of any thread join. */
	void registerMainOperationTransactionUUID(String uuid);

	/** Removes the UUID of a main operation's transaction. */
	void deregisterMainOperationTransactionUUID(String uuid);

	/** @return the handler of the repository's model scope */
	MdfScopeHandler getMdfScopeHandler();

	/**
	 * Runs the callable in the given states ({@link RunStates#TRANSACTIONAL}: inside a transaction; a nested run
	 * joins the running one).
	 *
	 * @return the callable's result
	 */
	Object runWithStates(Callable<?> callable, List<RunStates> states, Map<RunStates, Object> parameters) throws Exception;

	/** @return the manager that creates file objects */
	IMDFFileManager getFileManager();

	/** @return the meta-object of the model type */
	<T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> type);
}
