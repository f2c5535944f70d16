/*
 * Lifecycle states of an operation, each with a numeric priority and a check for whether undo or
 * redo is allowed.
 */
package vellavex.operationsframework.operations;

public enum OperationState {

    NOT_EXECUTED, EXECUTING, EXECUTED, ERROR, UNDO, REDO;

    /**
     * Priority does not follow declaration order: ERROR ranks highest at 5, above REDO at 4 and
     * UNDO at 3.
     */
    public int getPrio() {
        switch (this) {
            case NOT_EXECUTED:
                return 0;
            case EXECUTING:
                return 1;
            case EXECUTED:
                return 2;
            case ERROR:
                return 5;
            case UNDO:
                return 3;
            case REDO:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Undo is allowed only in the EXECUTED or REDO state.
     */
    boolean stateAllowsUndo() {
        if (!this.equals(OperationState.EXECUTED) && !this.equals(OperationState.REDO)) {
            return false;
        }
        return true;
    }

    /**
     * Only the UNDO state can be redone.
     */
    boolean stateAllowsRedo() {
        return this.equals(OperationState.UNDO);
    }

}
