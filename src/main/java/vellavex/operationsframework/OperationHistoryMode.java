/*
 * Tells whether an operation runs normally, as undo or as redo.
 */
package vellavex.operationsframework;

public enum OperationHistoryMode {
    NORMAL, UNDO, REDO
}
