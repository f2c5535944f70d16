package vellavex.operationsframework.operations;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

/**
 * Operations that implement this interface specify which elements have to be
 * locked, if this operation is executed.
 */
public interface ILockOperation {
	/**
	 * @return a list of elements to be locked.
	 */
	public Collection<? extends RefObject> getAllElementsToLock();
}
