/*
 * Stand-in for the model framework's MDFUndoManager: the undo manager a repository hands its changes to.
 */
package ru.novosoft.mdf.ext.undo;

import org.eclipse.core.commands.operations.IUndoContext;

/** Receives the changes of a repository; it is also the undo context of that repository. */
public interface MDFUndoManager extends IUndoContext {

	/** Takes the action recording a model change. */
	void enlistUndo(MDFUndoableAction action);

	/** Tells the manager that the undo history of its context was flushed. */
	void notifyFlushUndo();
}
