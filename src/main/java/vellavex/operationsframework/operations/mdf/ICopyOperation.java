/*
 * Undoable copy operation that, besides the objects it copies, reports the model elements it
 * created.
 */
package vellavex.operationsframework.operations.mdf;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFObject;

public interface ICopyOperation extends IMoveCopyOperation, IUndoableOperation {

	List<MDFObject> getCreatedElements();

}
