/*
 * Keeps, in one map, the undoable operations that are marked for undo, each with a message that
 * callers can add, remove, test for and read back.
 */
package vellavex.operationsframework;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;

public class OperationsToUndoInfo {
	/**
	 * Because this is a HashMap, keys follow the operation's equals and hashCode, and adding the
	 * same operation again replaces its message.
	 */
	private final Map<IUndoableOperation, String> _operationsToUndo = new HashMap<IUndoableOperation, String>();
	
	public void addOperationToUndo(IUndoableOperation operationToUndo, String message) {
		_operationsToUndo.put(operationToUndo,message);
	}
	
	public void removeOperationToUndo(IUndoableOperation operationToUndo) {
		_operationsToUndo.remove(operationToUndo);
	}
	
	public boolean contains(IUndoableOperation operationToUndo) {
		return _operationsToUndo.containsKey(operationToUndo);
	}
	
	/**
	 * Returns null both for an unknown operation and for a null message, so use contains to tell
	 * these apart.
	 */
	public String getMessage(IUndoableOperation operationForCurrentThread) {
		return _operationsToUndo.get(operationForCurrentThread);
	}
}
