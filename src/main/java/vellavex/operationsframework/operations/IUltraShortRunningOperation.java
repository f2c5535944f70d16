package vellavex.operationsframework.operations;

/**
 * Marker interface for operations whose execution time should only
 * be a few milliseconds (<0.5 s) which means that they execute fast enough
 * to be rendered into the UI without a busy cursor or long running 
 * visualization for operations.
 * 
 *
 */
public interface IUltraShortRunningOperation {

}
