package vellavex.operationsframework.operations;

/**
 * Marker interface for interaction results.
 */
public interface IInteractionResult {

}
