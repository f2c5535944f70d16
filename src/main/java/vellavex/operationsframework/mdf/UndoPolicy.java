/*
 * Tracks one collector's undo state as a small state machine and checks every change against a
 * static table of allowed transitions. execUndoPolicy hands out scopes that switch the state and
 * restore the previous one on close. An invalid transition is logged with a thread dump. It still
 * takes effect unless the system property undoPolicyValidation is true, in which case it throws.
 * Scopes also record which thread changed the state, and a second thread opening a scope is logged
 * but not blocked.
 */
package vellavex.operationsframework.mdf;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UndoPolicy {

	private UndoPolicyState _undoPolicyState;
	/**
	 * Allowed successor states per state; DISABLED can go to ENABLED, and to EXECUTING for an unlogged
	 * run or when a DISABLED handle opened while executing closes. Only UNDOING and REDOING may repeat
	 * themselves.
	 */
	private static Map<UndoPolicyState,Set<UndoPolicyState>> _validTransitions = new HashMap<>();
	private Thread _currentThread;
	private boolean _forceValidStates;
	private boolean _detailedUndoPolicyLogging;
	private IMDFUndoActionsCollector _undoActionsCollector;
	
	static {
		// Example: ENABLED to UNDOING to UNDOING is accepted, while DISABLED to UNDOING or
		// EXECUTING to EXECUTING is reported as invalid.
		_validTransitions.put(UndoPolicyState.DISABLED, EnumSet.of(UndoPolicyState.ENABLED, UndoPolicyState.EXECUTING));
		_validTransitions.put(UndoPolicyState.ENABLED, EnumSet.of(UndoPolicyState.DISABLED, UndoPolicyState.EXECUTING, UndoPolicyState.UNDOING, UndoPolicyState.REDOING));
		_validTransitions.put(UndoPolicyState.EXECUTING, EnumSet.of(UndoPolicyState.ENABLED, UndoPolicyState.UNDOING, UndoPolicyState.DISABLED, UndoPolicyState.REDOING));
		_validTransitions.put(UndoPolicyState.UNDOING, EnumSet.of(UndoPolicyState.ENABLED, UndoPolicyState.UNDOING, UndoPolicyState.EXECUTING, UndoPolicyState.REDOING));
		_validTransitions.put(UndoPolicyState.REDOING, EnumSet.of(UndoPolicyState.ENABLED, UndoPolicyState.REDOING, UndoPolicyState.EXECUTING, UndoPolicyState.UNDOING));
	}
	
	public UndoPolicy(IMDFUndoActionsCollector undoActionsCollector) {
		_undoActionsCollector = undoActionsCollector;
		// Boolean.getBoolean reads JVM system properties, so both flags are fixed when the policy
		// is constructed.
		_forceValidStates = Boolean.getBoolean("undoPolicyValidation");
		_detailedUndoPolicyLogging = Boolean.getBoolean("detailedUndoPolicyLogging");
		_undoPolicyState = UndoPolicyState.DISABLED;
	}
	
	/** Creates a policy for the given collector in the state of the given policy. */
	public UndoPolicy(IMDFUndoActionsCollector undoActionsCollector, UndoPolicy other) {
		this(undoActionsCollector);
		// Only the state is copied; the owning thread is not, and the two flags are read again
		// from the system properties.
		_undoPolicyState = other._undoPolicyState;
	}
	
	public UndoPolicyState getUndoPolicy() {
		return _undoPolicyState;
	}
	
	

	public synchronized void setUndoPolicy(UndoPolicyState undoPolicy) {
		final Set<UndoPolicyState> set = _validTransitions.get(getUndoPolicy());
		// A null target is always invalid. If it is stored anyway because validation is off, every
		// later transition is invalid too, since the table has no entry for null.
		if(set!=null && set.contains(undoPolicy) && undoPolicy!=null) {
			if(_detailedUndoPolicyLogging) {
				String message = MessageFormat.format("Executing a state transition {0}->{1} for collector {2} of model {3}", getUndoPolicy(), undoPolicy, _undoActionsCollector,_undoActionsCollector.getRepository());
				Log.trace(message);
				Log.dumpCurrentThread();
			}
		} else {
			String message = MessageFormat.format("Executing an invalid state transition {0}->{1} for collector {2} of model {3}", getUndoPolicy(), undoPolicy, _undoActionsCollector,_undoActionsCollector.getRepository());
			Log.errorMessage(message);
			Log.dumpThreads();
			if(_forceValidStates) {
				throw new RuntimeException(message);
			}
		} 
		
		// The new state is stored even after an invalid transition unless the exception above was
		// thrown.
		_undoPolicyState = undoPolicy;
	}
	
	@SuppressWarnings("resource")
	public UndoPolicyClosable execUndoPolicy(final UndoPolicyState undoPolicyState) {
		return new UndoPolicyClosable() {
			
			UndoPolicyState oldPolicy;
			boolean resetThread=false;
			{
				// Concurrent use is only logged; the state change below still proceeds.
				if(_currentThread!=null && _currentThread!= Thread.currentThread()) {
						Log.errorMessage("Two threads concurrently change the undo policy which is undefined behavior. {0} vs {1} for collector {2} of model {3}", _currentThread.getName(), Thread.currentThread().getName(), _undoActionsCollector,_undoActionsCollector.getRepository());
						Log.dumpThreads();
				}
				
				// The previous state is captured before switching so close() can restore it; if
				// the switch throws, no scope is returned and the owner thread stays unchanged.
				oldPolicy = getUndoPolicy();
				setUndoPolicy(undoPolicyState);
				
				// Only the scope that found no owner clears it on close, so nested scopes on one
				// thread leave ownership to the outermost one.
				if(_currentThread == null) {
					resetThread = true;
				}
				setThread(Thread.currentThread());
			}
			
			@Override
			public void close() {
				// Restoring goes through setUndoPolicy and is validated too. Opening an ENABLED
				// scope from DISABLED passes DISABLED to ENABLED and then ENABLED to DISABLED,
				// both allowed.
				setUndoPolicy(oldPolicy);
				if(resetThread) {
					setThread(null);
				}
				
			}
		};
	}

	protected void setThread(Thread currentThread) {
		_currentThread = currentThread;
	}
	
	

}
