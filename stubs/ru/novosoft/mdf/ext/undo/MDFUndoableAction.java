/*
 * Stand-in for the model framework's MDFUndoableAction: one recorded model change.
 */
package ru.novosoft.mdf.ext.undo;

/** A recorded change that can be undone and redone. */
public interface MDFUndoableAction {

	/** Reverts the change. */
	void undo();

	/** Applies the change again. */
	void redo();

	/** @return whether undoing or redoing changes the model */
	boolean isChangingModel();
}
