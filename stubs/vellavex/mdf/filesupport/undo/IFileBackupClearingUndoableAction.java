/*
 * Stand-in for the application's IFileBackupClearingUndoableAction: an undo action that keeps a file backup.
 */
package vellavex.mdf.filesupport.undo;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

/** An undoable action that keeps a backup of file data for its redo. */
public interface IFileBackupClearingUndoableAction extends MDFUndoableAction {

	/** Removes the backup once the action can no longer be redone. */
	void clear();
}
