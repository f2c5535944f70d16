package vellavex.operationsframework.operations;

/**
 * Marker interface for operations which should not be executed and collected by the action logging
 * but on execution / undo / redo trigger some other action.
 * 
 */
public interface IOutOfTimelineOperation extends IInvisibleUndoOperation {
	// nothing to do
}
