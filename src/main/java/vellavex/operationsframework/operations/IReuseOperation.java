package vellavex.operationsframework.operations;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.ReuseEnvironment;

/**
 * Interface for operations re-using elements.
 * Instances of this interface are created using the {@link IBasicModelOperationsService}.
 */
public interface IReuseOperation extends IUndoableOperation {

	/**
	 * Returns the objects re-used by this operations.
	 * 
	 * @return the objects to re-use
	 */
	public Collection<MDFObject> getObjectsToReuse();
	
	/**
	 * Returns the newly created reuses by this operation. Should be non-<code>null</code> on execution.
	 * 
	 * @return the created re-uses
	 */
	public List<MDFObject> getNewReUses();
	
	/**
	 * Returns the reuse global environment. Should be non-<code>null</code> on execution.
	 * 
	 * @return the reuse environment
	 */
	public ReuseEnvironment getReuseEnvironment();
	
	/**
	 * Disables auto integration of the re-used objects into their target element.
	 */
	public void disableAutointegrate();
}
