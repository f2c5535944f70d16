package vellavex.operationsframework;

/**
 * A listener interface that the Operations Framework uses to inform the UI if it
 * can perform redo and undo operations.
  */
public interface IUndoRedoListener {

  /**
   * The service name associated with this interface.
   */
  public static final String SERVICE_NAME = IUndoRedoListener.class.getName();
  
  /**
   * In a single call we set all the state of undo/redo operations.
  */
  public void setUndoRedo( boolean undo );
}
