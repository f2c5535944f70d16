package vellavex.utilities.status;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

import vi.status.nodsl.base.IIdentifiableStatus;

/**
 * Finds {@link IIdentifiableStatus identifiable statuses} by id in a status tree.
 */
public final class IdentifiableStatusUtil {

	private IdentifiableStatusUtil() {
	}

	/**
	 * Finds the identifiable statuses with an id anywhere in a status tree (the status itself and
	 * all its descendants), in depth-first order.
	 *
	 * @param status the root of the tree, may be {@code null}
	 * @param id the id
	 * @return the statuses found
	 */
	public static List<IIdentifiableStatus> extractStatus(IStatus status, String id) {
		List<IIdentifiableStatus> found = new ArrayList<>();
		collect(status, id, found);
		return found;
	}

	/**
	 * @param status the root of a status tree, may be {@code null}
	 * @param id the id
	 * @return whether the tree holds an identifiable status with that id
	 */
	public static boolean containsStatus(IStatus status, String id) {
		// Walks the whole tree even when the first status already matches.
		return !extractStatus(status, id).isEmpty();
	}

	/**
	 * Pre-order walk: a status is checked before its children, so parents come before their
	 * descendants in the result.
	 */
	private static void collect(IStatus status, String id, List<IIdentifiableStatus> found) {
		if (status == null) {
			return;
		}
		// id must not be null. A status whose getId() is null never matches.
		if (status instanceof IIdentifiableStatus && id.equals(((IIdentifiableStatus) status).getId())) {
			found.add((IIdentifiableStatus) status);
		}
		// Leaves give an empty child array, which ends the recursion.
		for (IStatus child : status.getChildren()) {
			collect(child, id, found);
		}
	}
}
