package vellavex.operationsframework.operations;

import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Extension to be implemented on {@link IUndoableOperation}s which trigger the reset of the labels on all created objects.
 * 
 */
public interface IResetLabelsOperation {

	/**
	 * Allows to get all objects which have to be reset the labels on. An element can be a root or a sub element inside a root.
	 * 
	 * @return returns a list of objects whose labels have to be re-set
	 */
	List<MDFObject> getCreatedObjects();
	
}
