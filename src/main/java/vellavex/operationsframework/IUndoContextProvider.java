/*
 * Deprecated lookup of undo contexts by string id, plus a primary context with a settable id.
 */
package vellavex.operationsframework;

import org.eclipse.core.commands.operations.IUndoContext;

@Deprecated
public interface IUndoContextProvider {

    public IUndoContext getUndoContext(String contextId);

    public IUndoContext getPrimaryUndoContext();

    public void setPrimaryContextId(String id);

}
