/*
 * Stand-in for the model repository layer's IConflictResult: what a lock step found in conflict with other users.
 */
package vellavex.mdf.deltamodel;

import org.eclipse.core.runtime.IAdaptable;

/** A conflict with other users' work, found when taking locks. */
public interface IConflictResult {

	/** @return what the model update after the conflict works on, or null when no update is needed */
	IAdaptable getAdaptable();
}
