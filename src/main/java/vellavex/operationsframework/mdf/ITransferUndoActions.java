package vellavex.operationsframework.mdf;

/**
 * An operation that can hand its undo actions to another operation, so that its changes become
 * part of that operation's undo step (used for operations that do not enter the undo history).
 */
public interface ITransferUndoActions {

	/**
	 * Hands all undo and triggered actions of this operation for the collector to the target, as
	 * triggered actions that are not out of the timeline.
	 *
	 * @param target
	 *            the operation that takes the actions
	 * @param collector
	 *            the collector whose actions are handed over
	 */
	public void transferUndoActions(ITriggeredActionContainer target, IMDFUndoActionsCollector collector);
}
