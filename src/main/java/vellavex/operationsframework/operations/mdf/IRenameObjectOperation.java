/*
 * Exposes a rename operation's inputs: the JMI objects to rename and a single new name string.
 */
package vellavex.operationsframework.operations.mdf;

import java.util.List;

import javax.jmi.reflect.RefObject;

public interface IRenameObjectOperation {

	public List<RefObject> getObjectsToRename();

	public String getNewName();

}
