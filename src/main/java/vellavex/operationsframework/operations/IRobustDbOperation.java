package vellavex.operationsframework.operations;

/**
 * An operation that can be marked as robust.
 *
 */
public interface IRobustDbOperation {
  public boolean isRobustOperation();
  /**
   * Takes no argument, so a caller can mark an operation robust but never unmark it.
   */
  public void setRobustOperation();
  }
