package vellavex.operationsframework.operations;

/**
 * Defines datastore dependent operations which need special handling in the operation ordering
 * in the CollabFW.
 */
public interface IDatastoreOperation {

}
