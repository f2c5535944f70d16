package vellavex.operationsframework.operations;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * <p>
 * Interface allowing to mark {@link IUndoableOperation}s whose constructor receives none standard 
 * operation objects as parameters. The constructor might "copy" the received parameters and execute based upon those.
 * Considering this, it can be that after a transformation of the topmost parent the parameters are even not correct anymore and therefore should not be transformed.
 * </p>
 * 	
 *
 */
public interface INotTransformableElementsOperation extends IUndoableOperation {
	
	/**
	 * <p>
	 * Returns the model elements which will be changed, created or removed during the execution of the operation. Will return all changes including the changed in compound operations.
	 * 
	 * <p>
	 * @return a collection of model elements that will be impacted by the decorated operation.
	 */
	Collection<? extends RefObject> getObjectsToChange();
}
