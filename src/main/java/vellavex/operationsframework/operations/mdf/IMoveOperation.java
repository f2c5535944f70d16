/*
 * Marks move operations; it adds no members to IMoveCopyOperation.
 */
package vellavex.operationsframework.operations.mdf;

public interface IMoveOperation extends IMoveCopyOperation {

}
