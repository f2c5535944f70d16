/*
 * Stand-in for the model server's lock table: which user holds the lock on which model object of a data store,
 * kept in memory and shared by all repositories opened on that data store.
 */
package vi.mdf.nodsl.modeling.util.modification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.mdf.IMDFModelAccess;

/** The locks of one data store, by object id (refMofId). Check-then-lock sequences synchronize on the table. */
public final class LockTable {

	private static final Map<String, LockTable> TABLES = new ConcurrentHashMap<>();

	private final Map<String, String> _holders = new HashMap<>();
	private volatile boolean _readOnly;

	private LockTable() {
	}

	/**
	 * @param dataStoreName the data store's name
	 * @return the lock table of that data store, shared by every repository opened on it
	 */
	public static LockTable forDataStore(String dataStoreName) {
		return TABLES.computeIfAbsent(dataStoreName, name -> new LockTable());
	}

	/**
	 * @param repository a repository
	 * @return the lock table of its data store when it is a server connection, null for a local repository (no locks)
	 */
	public static LockTable of(MDFOutermostPackage repository) {
		IMDFModelAccess<?, ?> db = repository.getDB();
		return db.getDatabaseSupportKnowledge().isServerConnection() ? forDataStore(db.getLoginInfo().getDataStoreName()) : null;
	}

	/**
	 * @param repository a repository
	 * @param id an object's id
	 * @return whether the repository's user holds the object's lock; on a local repository, which needs no locks, always
	 */
	public static boolean isHeldByUser(MDFOutermostPackage repository, String id) {
		LockTable table = of(repository);
		return table == null || repository.getDB().getLoginInfo().getLogin().equals(table.holder(id));
	}

	/**
	 * Locks an object for a user, when it is free or already his.
	 *
	 * @return whether the user holds the lock now
	 */
	public synchronized boolean lock(String id, String user) {
		return _holders.putIfAbsent(id, user) == null || user.equals(_holders.get(id));
	}

	/** @return the user holding the lock on the object, or null */
	public synchronized String holder(String id) {
		return _holders.get(id);
	}

	/** @return whether the data store accepts no changes (then no lock is granted and clients switch to read-only) */
	public boolean isReadOnly() {
		return _readOnly;
	}

	/** Makes the data store accept no changes, or changes again. */
	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}
}
