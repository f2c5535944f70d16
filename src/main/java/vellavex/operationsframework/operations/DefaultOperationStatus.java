/*
 * Tracks an operation's execution state together with a wrapped IStatus result, and copies that
 * result's severity, code, message, exception and plugin onto this status. A new instance starts
 * as NOT_EXECUTED with OK severity and an empty message.
 */
package vellavex.operationsframework.operations;

import vellavex.utilities.status.ResultStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Default implementation of {@link IOperationStatus}
 */
public class DefaultOperationStatus extends ResultStatus<IStatus> implements IOperationStatus {	
	
	private OperationState _state;

	/**
	 * Creates a new not-executed status with no result.
	 */
	public DefaultOperationStatus() {
		super(IStatus.OK, "vellavex.operationsframework", ""); //$NON-NLS-1$ //$NON-NLS-2$
		this._state = OperationState.NOT_EXECUTED;
	}

	@Override
	public OperationState getOperationState() {
		return _state;
	}

	@Override
	public void switchOperationState(OperationState state) {
		switchOperationState(state, null);

	}

	@Override
	public void switchOperationState(OperationState state, IStatus result) {
		_state = state;
		if (result != null) {
			setResult(result);
		} else {
			// A missing result becomes Status.OK_STATUS, so switching state without a result
			// resets severity and message to OK instead of keeping an earlier error.
			setResult(Status.OK_STATUS);
		}
	}

	@Override
	protected void setResult(IStatus result) {
		super.setResult(result);
		if (result != null) {
			setSeverity(result.getSeverity());
			setCode(result.getCode());
			setMessage(result.getMessage());
			setException(result.getException());
			setPlugin(result.getPlugin());
		}		
	}

}
