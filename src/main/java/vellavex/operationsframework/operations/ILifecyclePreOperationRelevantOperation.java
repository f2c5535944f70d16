package vellavex.operationsframework.operations;

/**
 * Marker interface for all operations that should trigger the checkModifiedPackages in global checks.
 *
 */
public interface ILifecyclePreOperationRelevantOperation {

}
