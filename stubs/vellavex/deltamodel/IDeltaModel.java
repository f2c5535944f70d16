/*
 * Stand-in for the model repository layer's IDeltaModel: the record of a repository's unsaved changes.
 */
package vellavex.deltamodel;

import org.eclipse.core.runtime.IStatus;

/**
 * The record of a repository's unsaved changes, kept per save point: an operation opens a save point under its
 * uuid, the changes made while it is open belong to it, and undo, redo and failures take them out or bring them back.
 */
public interface IDeltaModel {

	/** Opens the save point of an operation. */
	void addUndoSavePoint(String uuid, String label);

	/** Opens the save point of an operation without an undo step of its own; its changes join the previous save point. */
	void addInvisibleUndoSavePoint(String uuid, String label);

	/** Opens a save point of an unlogged run or nested step. */
	void addUndoSavePointForRunUnlogged(String uuid, String label);

	/**
	 * Takes the changes of a save point, and of the save points opened in it, out of the record.
	 *
	 * @param revert true: drops them for good; false: keeps them for {@link #redoSavePoint(String)}
	 */
	void undoTillSavePoint(String uuid, boolean revert);

	/** Brings the changes of an undone save point back into the record. */
	void redoSavePoint(String uuid);

	/** Closes the save point of an operation, keeping its changes. */
	void finishSavePoint(String uuid);

	/** Closes the save point of an unlogged run; its changes stay in the record and in the save points around it. */
	void finishSavePointForRunUnlogged(String uuid);

	/** @return OK when the changes of the save point hold against the repository, else an error naming what does not */
	IStatus validate(String uuid);

	/** @return the number of changes in the record */
	int getSize();
}
