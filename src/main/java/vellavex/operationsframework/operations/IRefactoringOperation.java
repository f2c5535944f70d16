package vellavex.operationsframework.operations;

import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * Interface to be implemented for operations which are not only changing the value of one existing
 * object to another, but which are deleting existing or creating anew objects (e.g. replacing one object
 * with another) or which are performing changes with complex algorithms changing much of the model.
 *
 */
public interface IRefactoringOperation {

	/**
	 * @return returns all objects which will be changed, created, or deleted.
	 */
	public List<RefObject> getInvolvedObjects();

	/**
	 * @return returns all objects which will be changed or created.
	 */
	public Collection<? extends RefObject> getObjectsToChange();

	
}
