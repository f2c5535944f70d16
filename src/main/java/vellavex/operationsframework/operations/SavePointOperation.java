package vellavex.operationsframework.operations;

/**
 * Marks a save point in a collecting composite operation: the composite executes one through the
 * history to remember a step it can undo back to or redo up to. It changes nothing, so executing,
 * undoing and redoing it are no-ops.
 */
public class SavePointOperation extends DummyOperation {

	/**
	 * Creates a save point.
	 */
	public SavePointOperation() {
		// Every save point has the same label, so save points are told apart by identity, not by
		// name.
		super("SavePoint"); //$NON-NLS-1$
	}
}
