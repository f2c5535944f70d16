package vellavex.operationsframework.operations;

/**
 * Marker interface for operations that should only be used 
 * for UNDO (e.g. cleanup operations that are not relevant
 * for model changes).
 * 
 *
 */
public interface IInvisibleUndoOperation {

}
