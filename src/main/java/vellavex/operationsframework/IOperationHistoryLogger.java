/*
 * Hands callers the list of recorded history logging entries.
 */
package vellavex.operationsframework;

import java.util.List;

public interface IOperationHistoryLogger {

	public List<OperationHistoryLoggingEntry> getOperationHistoryLoggingEntries();
}
