package vi.status.nodsl.base;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that names the kind of problem it reports by an id, so callers can find it in a status tree.
 */
public interface IIdentifiableStatus extends IStatus {

	/** @return the id of this status */
	String getId();
}
