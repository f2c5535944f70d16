/*
 * Watches history events and sets a flag once an event of the chosen type arrives for the watched
 * operation, or for an operation that OperationUtil.isSameOrContainsOperation matches against it.
 * The flag is sticky, so one instance answers one question.
 */
package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

public class OperationEventOccurrenceOperationHistoryListener implements IOperationHistoryListener {

	private final IUndoableOperation _operationToFind;
	private final int _eventType;
	/**
	 * Set only in historyNotification and never reset afterwards.
	 */
	private boolean _operationEventOccured = false;

	public OperationEventOccurrenceOperationHistoryListener(IUndoableOperation operationToFind, int eventType) {
		_operationToFind = operationToFind;
		_eventType = eventType;
	}

	@Override
	public void historyNotification(OperationHistoryEvent event) {
		// The type check runs first, so operations are only compared for events of the watched
		// type.
		if (event.getEventType() == _eventType) {
			IUndoableOperation operation = event.getOperation();
			if (OperationUtil.isSameOrContainsOperation(operation, _operationToFind)) {
				_operationEventOccured = true;
			}
		}
	}

	/**
	 * Method to check if the operation event occurred.
	 * 
	 * @return True if the operation event has occurred.
	 */
	public boolean hasOperationEventOccured() {
		return _operationEventOccured;
	}

}
