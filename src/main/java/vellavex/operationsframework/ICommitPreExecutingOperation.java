package vellavex.operationsframework;

import org.eclipse.core.runtime.IStatus;

/**
 * Operation which may need a commit before it is executed.
 */
public interface ICommitPreExecutingOperation
{
	
	/**
	 * When true, commit() is expected to be called before the operation is executed.
	 */
	boolean needCommitBeforeExecutingOperation();
	
	IStatus commit();

}
