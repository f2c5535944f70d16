package vellavex.operationsframework.mdf;

/**
 * The mutable state of one {@link MDFUndoActionsCollector}: its flags and the number of warnings
 * about model changes outside an operation since the last operation.
 */
class MDFUndoActionsCollectorState {

	/**
	 * Plain fields with no synchronization of their own; whoever owns this state must keep access
	 * to it consistent.
	 */
	private boolean _suspended;
	private boolean _errorDuringExecute;
	private boolean _probablyOutOfTimelineChange;
	private boolean _shadow;
	private int _thrownWarningsSinceLastOperation;

	/**
	 * Creates the state of a fresh collector: no flag set, no warning counted.
	 */
	MDFUndoActionsCollectorState() {
		// all flags false, counter 0
	}

	/**
	 * Creates a copy of the given state.
	 *
	 * @param other
	 *            the state to copy
	 */
	MDFUndoActionsCollectorState(MDFUndoActionsCollectorState other) {
		// The copy takes every field, including the warning counter. A new field must be copied
		// here as well, or copies silently reset it.
		_suspended = other._suspended;
		_errorDuringExecute = other._errorDuringExecute;
		_probablyOutOfTimelineChange = other._probablyOutOfTimelineChange;
		_shadow = other._shadow;
		_thrownWarningsSinceLastOperation = other._thrownWarningsSinceLastOperation;
	}

	/** @return <code>true</code> while recording of undo actions is suspended */
	boolean isSuspended() {
		return _suspended;
	}

	/** @param suspended whether recording of undo actions is suspended */
	void setSuspended(boolean suspended) {
		_suspended = suspended;
	}

	/** @return <code>true</code> after an execution failed and until the error is cleared */
	boolean isErrorDuringExecute() {
		return _errorDuringExecute;
	}

	/** @param errorDuringExecute whether an execution failed */
	void setErrorDuringExecute(boolean errorDuringExecute) {
		_errorDuringExecute = errorDuringExecute;
	}

	/** @return <code>true</code> while the current change is probably out of the timeline */
	boolean isProbablyOutOfTimelineChange() {
		return _probablyOutOfTimelineChange;
	}

	/** @param probablyOutOfTimelineChange whether the current change is probably out of the timeline */
	void setProbablyOutOfTimelineChange(boolean probablyOutOfTimelineChange) {
		_probablyOutOfTimelineChange = probablyOutOfTimelineChange;
	}

	/** @return <code>true</code> if the collector is a shadow of another one */
	boolean isShadow() {
		return _shadow;
	}

	/** @param shadow whether the collector is a shadow of another one */
	void setShadow(boolean shadow) {
		_shadow = shadow;
	}

	/**
	 * Counts one more warning about a model change outside an operation.
	 *
	 * @return the number of such warnings since the last operation, this one included
	 */
	int incrementAndGetThrownWarningsSinceLastOperation() {
		// Pre-increment, so the first warning after a reset returns 1.
		return ++_thrownWarningsSinceLastOperation;
	}

	/**
	 * Starts counting warnings anew, as an operation starts or stops.
	 */
	void resetThrownWarningsSinceLastOperation() {
		// Only the counter resets; the flags keep their values.
		_thrownWarningsSinceLastOperation = 0;
	}
}
