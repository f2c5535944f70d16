/*
 * Common type for move and copy operations, exposing the model objects they act on.
 */
package vellavex.operationsframework.operations.mdf;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

public interface IMoveCopyOperation {

	Collection<? extends MDFObject> getObjectsToMoveOrCopy();

}
