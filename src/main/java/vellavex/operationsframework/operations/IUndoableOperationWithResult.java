/*
 * Adds a typed result accessor, getResult, to the Eclipse undoable operation contract.
 */
package vellavex.operationsframework.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

public interface IUndoableOperationWithResult<RESULT_TYPE> extends IUndoableOperation {

    RESULT_TYPE getResult();

}
