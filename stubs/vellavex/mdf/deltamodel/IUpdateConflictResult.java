/*
 * Stand-in for the model repository layer's IUpdateConflictResult: the conflicts a model update found.
 */
package vellavex.mdf.deltamodel;

/** The conflicts found while updating the model from the data store. */
public interface IUpdateConflictResult {

	/** A conflict between a local and a stored attribute value. */
	interface AttributeConflict {
	}
}
