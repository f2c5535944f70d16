package vellavex.operationsframework.operations;

/**
 * Marker interface for a drop operation.
 *
 */
public interface IDNDOperation {

}
