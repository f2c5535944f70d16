package vellavex.operationsframework.operations;

import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * Defines the interface to an object based operation. An object based operation is defined by
 * a list of model objects.
 *
 */
public interface IMoveCopyOperation {
  /**
   * The returned list holds the model objects a move or copy acts on; the copy and move interfaces
   * share this single accessor.
   */
  public List<RefObject> getObjectsToMoveOrCopy();
}
