package vellavex.operationsframework.operations;

/**
 * Marker interface for operations that might need a significant amount of time to be done,
 * and therefore might warrant performance enhancements for its progress monitor.
 * 
 *
 */
public interface ILongRunningOperation {

}
