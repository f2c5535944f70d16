/*
 * Marks an operation as a move, with its objects taken from the inherited list.
 */
package vellavex.operationsframework.operations;

public interface IMoveOperation extends IMoveCopyOperation {}
