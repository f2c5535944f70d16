package vellavex.operationsframework.operations;

import vellavex.operationsframework.operations.mdf.ICopyOperation;

import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * <p>
 * Service providing basic model operations.
 *
 */
public interface IBasicModelOperationsService {

	/**
	 * Get a delete association operation between two objects of a non-backreference role.<br>
	 * If given, for every station of a link involved, a delete association operation to the other station through the other role is added as well.
	 * 
	 * @param object object to remove the relation to
	 * @param other object to remove the relation from
	 * @param role role which points to <code>other</code>
	 * @return the operation removing all links between both objects
	 */
	IUndoableOperation getDeleteAssociationOperation(MDFObject object, MDFObject other, String role);
	
	/**
	 * Create a new operation for adding a backreference relations to an existing object.
	 *
	 * @param relationEnd relation end to add the new link to
	 * @param relatedObject object to relate to
	 * @param role role to use
	 * @return the operation
	 */
	IUndoableOperation getCreateAssociationOperation(MDFObject relationEnd, MDFObject relatedObject, String role);

	/**
	 * Delete elements.
	 * @param toDelete the elements to delete
	 * @return the deletion operation
	 */
	IUndoableOperation getDeleteOperation(Collection<? extends MDFObject> toDelete);
	
	/**
	 * Create new operation to copy an object with all details.
	 *
	 * @param source the object to copy
	 * @param target element to be the parent of the given object. The target can be a different 
	 * 					package. For supported elements see {@link ICopyOperation#getSupportedTargetTypes()}.
	 * @return the copy operation
	 */
	ICopyOperation getCopyOperation(RefObject source, RefObject target);
	
	/**
	 * Create a new operation used to move one model element from one package to another.
	 * 
	 * 
	 * @param object object to move
	 * @param newParent the new parent of the objects (must be a package or model)
	 * @return the operation
	 */
	IUndoableOperation getMoveOperation(RefObject object, RefObject newParent);
	
	/**
	 * Creates a new operation used for re-using an object in the context of a given target.
	 *
	 * @param object the object that should be re-used
	 * @param target the target the object should be re-used to
	 * @return the operation
	 */
	IReuseOperation getReuseOperation(MDFObject object, MDFObject target);
	
	/**
	 * Creates a new operation used for re-using multiple objects at a single target.
	 *
	 * @param objects the objects to reuse
	 * @param target the target the re-uses should point to
	 * @return the operation
	 */
	IReuseOperation getReuseOperation(List<MDFObject> objects, MDFObject target);
	
	/**
	 * Creates a new operation used for re-using and checking out an object in the context of a given target.
	 *
	 * @param object the object that should be re-used
	 * @param target the target the object should be re-used to
	 * @param respectConfiguration whether the re-used object should be checked out given the active configuration
	 * @return the operation
	 */
	IReuseOperation getReuseAndCheckOutOperation(MDFObject object, MDFObject target, boolean respectConfiguration);
	
	/**
	 * Creates a new operation used for re-using multiple objects at a single target and checking them out.
	 *
	 * @param objects the objects to reuse
	 * @param target the target the re-uses should point to
	 * @param respectConfiguration whether the re-used object should be checked out given the active 
	 * 									configuration
	 * @param checkout whether re-used objects should be checked out
	 * @return the operation
	 */
	IReuseOperation getReuseAndCheckOutOperation(List<MDFObject> objects, MDFObject target,
			boolean respectConfiguration, boolean checkout);

	/**
	 * Create a new operation used to copy model elements to the target specified.
	 * @param sourceElements the elements to copy
	 * @param target the target
	 * @return the operation
	 * @see #getCopyOperation(RefObject, RefObject)
	 */
	IUndoableOperation getCopyOperation(List<MDFObject> sourceElements, MDFObject target);
	
}
