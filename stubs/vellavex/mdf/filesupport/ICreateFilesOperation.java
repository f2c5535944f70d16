/*
 * Stand-in for the application's ICreateFilesOperation: marks operations that create file objects.
 */
package vellavex.mdf.filesupport;

/** An operation that creates file objects in the model. */
public interface ICreateFilesOperation {
}
