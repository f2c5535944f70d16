package vellavex.operationsframework;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Thread to operation map. Writes take the exclusive lock, and reads first try optimistically
 * without locking.
 */
public class OperationThreadMap {

    private final Map<Thread, IUndoableOperation> _internalMap = new ConcurrentHashMap<Thread, IUndoableOperation>();
    private final StampedLock                    _stampedLock = new StampedLock();

    /**
     * Associates the specified value with the specified key in this map. If the map previously
     * contained a mapping for the key, the old value is replaced by the specified value.
     * 
     * @param key
     *            The key to link the map to
     * @param value
     *            The value to add to the map
     * @return The previous value or null
     */
    public IUndoableOperation put(final Thread key, final IUndoableOperation value) {
        IUndoableOperation previousValue = null;
        // Even though the map is concurrent, the write lock is needed so that the optimistic
        // readers can detect a concurrent change and read again.
        final long stamp = _stampedLock.writeLock();
        try {
            previousValue = _internalMap.put(key, value);
        } finally {
            _stampedLock.unlockWrite(stamp);
        }
        return previousValue;
    }

    /**
     * Returns the value to which the specified key is mapped.
     * 
     * @param key
     *            The key to get the value for
     * @return The found value or null
     */
    public IUndoableOperation get(final Thread key) {
        IUndoableOperation value;
        // we first optimistically try a read operations since we think that not many write
        // operations with concurrent access exist
        long stamp = _stampedLock.tryOptimisticRead();
        value = _internalMap.get(key);
        // A failed validation means a write overlapped the read, so the value is read again under
        // the read lock.
        if (!_stampedLock.validate(stamp)) { // use StampedLock's getReadLock
            stamp = _stampedLock.readLock();
            try {
                value = _internalMap.get(key);
            } finally {
                _stampedLock.unlockRead(stamp);
            }
        }
        return value;
    }

    /**
     * Removes the mapping for the specified key from this map if present.
     * 
     * @param key
     *            The key to remove the mapping for
     */
    public void remove(final Thread key) {
        final long currentStamp = _stampedLock.writeLock();
        try {
            _internalMap.remove(key);
        } finally {
            _stampedLock.unlockWrite(currentStamp);
        }
    }

    /**
     * Returns a copy of the operation per thread map in order to guarantee that the client doesn't
     * modify sth here
     * 
     * @return A new copy of the operation per thread map.
     */
    public Map<Thread, IUndoableOperation> getOperationPerThread() {
        // The copy is a HashMap, so changes to the result never reach this map.
        final Map<Thread, IUndoableOperation> result = new HashMap<Thread, IUndoableOperation>();
        // we first optimistically try a read operations since we think that not many write
        // operations with concurrent access exist
        long stamp = _stampedLock.tryOptimisticRead();
        for (final Map.Entry<Thread, IUndoableOperation> nextEntry : _internalMap.entrySet()) {
            result.put(nextEntry.getKey(), nextEntry.getValue());
        }
        // If a write overlapped the first copy, the copy is repeated under the read lock, starting
        // empty so entries removed in the meantime do not remain in the result.
        if (!_stampedLock.validate(stamp)) { // use StampedLock's getReadLock
            stamp = _stampedLock.readLock();
            try {
                result.clear();
                for (final Map.Entry<Thread, IUndoableOperation> nextEntry : _internalMap.entrySet()) {
                    result.put(nextEntry.getKey(), nextEntry.getValue());
                }
            } finally {
                _stampedLock.unlockRead(stamp);
            }
        }
        return result;

    }
}
