package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Defines datastore dependent operations which are not undoable.
 */
public interface INotUndoableDatastoreOperation extends IUndoableOperation, IDatastoreOperation {

}
