package vellavex.operationsframework;

import vi.mdf.nodsl.modeling.util.context.GModelContext;

/**
 * Supplies one undo manager per model context.
 */
public interface IUndoManagerFactory {

	/**
	 * Create the undo manager for the given model context
	 * @param context the model context
	 */
	IUndoManager createUndoManager (GModelContext context);
	
}
