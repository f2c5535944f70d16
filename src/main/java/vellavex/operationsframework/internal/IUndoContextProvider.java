package vellavex.operationsframework.internal;

import org.eclipse.core.commands.operations.IUndoContext;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * The {@link IUndoContextProvider} provides the undo context for the repository
 * 
 */
public interface IUndoContextProvider {

	/**
	 * Returns the undo context the operations of the given repository are grouped under.
	 */
	public abstract IUndoContext getUndoContextForOutermost(final MDFOutermostPackage repo);
}
