/*
 * Stand-in for the application's AbstractModelChangingMDFUndoableAction: base of undo actions that change the model.
 */
package vi.mdf.nodsl.modeling.util.undo;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

/** An undoable action that changes the model of a repository. */
public abstract class AbstractModelChangingMDFUndoableAction implements MDFUndoableAction {

	private final MDFOutermostPackage _outermostPackage;

	/** @param outermostPackage the repository whose model the action changes */
	public AbstractModelChangingMDFUndoableAction(MDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/** Applies the change again through {@link #redoWithFlags()}. */
	@Override
	public void redo() {
		redoWithFlags();
	}

	/** Applies the change again. */
	public abstract void redoWithFlags();

	/** @return {@code true}: the action changes the model */
	@Override
	public boolean isChangingModel() {
		return true;
	}

	/** @return the repository whose model the action changes */
	protected MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}
}
