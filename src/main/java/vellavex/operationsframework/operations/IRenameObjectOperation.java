package vellavex.operationsframework.operations;

import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * Defines the interface to a rename operation. 
 *
 */
public interface IRenameObjectOperation {
  public List<RefObject> getObjectsToRename();
  
  /**
   * One name is returned for every object in the rename list.
   */
  public String getNewName();
}
