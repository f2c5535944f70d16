/*
 * Stand-in for the model repository layer's ModifiableState: the states a model object must be in to be changed.
 */
package vellavex.mdf.modification;

/** A state a model object must be in before the current user may change it. */
public enum ModifiableState {
	/** locked for the current user in the data store */
	EDITABLE_VERSION,
	/** checked out for the current user */
	CHECKED_OUT
}
