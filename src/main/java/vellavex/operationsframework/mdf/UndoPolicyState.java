/*
 * The five states an UndoPolicy moves between; its static table lists the allowed transitions.
 */
package vellavex.operationsframework.mdf;

public enum UndoPolicyState {
	DISABLED,ENABLED,UNDOING,REDOING,EXECUTING
}
