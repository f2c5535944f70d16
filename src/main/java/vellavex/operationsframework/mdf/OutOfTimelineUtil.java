package vellavex.operationsframework.mdf;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import vellavex.operationsframework.IOutOfTimelineOperationHistory;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.operationsframework.operations.IOutOfTimelineOperation;

/**
 * Decides which operations and changes are out of the timeline and attaches the changes of such an
 * operation to the previous operation of its context, so that they are not a step of their own.
 */
public final class OutOfTimelineUtil {

	private OutOfTimelineUtil() {
		// static helpers only
	}

	/**
	 * @param operation
	 *            the operation, may be a composite
	 * @return <code>true</code> if the operation is or contains an {@link IOutOfTimelineOperation};
	 *         the redo history is kept when such an operation runs
	 */
	public static boolean isOutOfTimelineOperation(IUndoableOperation operation) {
		return OperationUtil.isOperationOfInstanceContained(operation, IOutOfTimelineOperation.class);
	}

	/**
	 * Tells whether the changes an out-of-timeline operation records in a collector leave the
	 * timeline: that is so while the context of the collector still has another operation to
	 * redo.
	 *
	 * @param operation
	 *            the out-of-timeline operation
	 * @param collector
	 *            the collector the changes are recorded in
	 * @return <code>true</code> if the changes are out of the timeline
	 */
	public static boolean isOutOfTimeline(IUndoableOperation operation, IMDFUndoActionsCollector collector) {
		// A non-null next redo operation means the context still has steps to redo. Changes made
		// now get marked so they are undone before those steps are redone.
		return getHistory().getNextRedoOperationForOperation(operation, collector) != null;
	}

	/**
	 * Takes the actions the collector recorded for the execution and adds them, marked as out of the
	 * timeline, to the newest other operation of the collector's context, or to the history's
	 * substitute operation of that context when there is no operation that can hold them.
	 *
	 * @param operation
	 *            the operation that made the changes
	 * @param collector
	 *            the collector the changes are recorded in
	 * @param executionId
	 *            the id of the operation's execution in the collector
	 */
	public static void addTriggeredActionsToPreviousOperation(IUndoableOperation operation, IMDFUndoActionsCollector collector,
			String executionId) {
		// Taking the actions resets them in the collector, so the same changes cannot be handed
		// over twice.
		List<MDFUndoableAction> actions = collector.getAndResetAtomicUndoActions(executionId);
		// Nothing recorded means nothing to attach, and no substitute operation is created for the
		// context.
		if (actions.isEmpty()) {
			return;
		}
		IOutOfTimelineOperationHistory history = getHistory();
		IUndoableOperation previous = history.getPreviousUndoOperationForOperation(operation, collector);
		// When there is no previous operation, or it cannot hold triggered actions, the history's
		// substitute for the collector's context takes them.
		ITriggeredActionContainer container = previous instanceof ITriggeredActionContainer
				? (ITriggeredActionContainer) previous
				: history.addDummyOperation(collector);
		// Marked out of the timeline, so they are undone on their own before later operations are
		// redone.
		container.addTriggeredActions(collector, actions, true);
	}

	private static IOutOfTimelineOperationHistory getHistory() {
		// The cast requires the operation history to implement IOutOfTimelineOperationHistory; any
		// other history fails here with ClassCastException.
		return (IOutOfTimelineOperationHistory) OperationsFrameworkActivator.getOperationHistory();
	}
}
