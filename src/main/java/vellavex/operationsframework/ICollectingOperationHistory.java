package vellavex.operationsframework;

import vellavex.operationsframework.operations.ICollectingCompositeOperation;
import vellavex.operationsframework.operations.IRegisterableOperation;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The {@link ICollectingOperationHistory} provides methods to handle
 * collecting operations. It expands the standard {@link IOperationHistory} with
 * the methods: {@link #undoOpenCompositeTillLastSafePoint(ICollectingCompositeOperation, IProgressMonitor)}
 * and {@link #redoOpenCompositeTillNextSafePoint(ICollectingCompositeOperation, IProgressMonitor)}.
 *
 */
public interface ICollectingOperationHistory extends ISchedulingOperationHistory, IOperationHistory {

  /**
   * Partial undoes the supplied open composite operation till the last added
   * safe point.
   *
   * @param operation     the operation to undo
   * @param monitor       A progress monitor, or <code>null</code> if progress reporting is
   *                      not desired
   */
  public IStatus undoOpenCompositeTillLastSafePoint(ICollectingCompositeOperation operation, IProgressMonitor monitor);

  /**
   * Partial redoes the supplied open composite operation till the next added
   * safe point.
   *
   * @param operation     the operation to redo
   * @param monitor       A progress monitor, or <code>null</code> if progress reporting is
   *                      not desired
   */
  public IStatus redoOpenCompositeTillNextSafePoint(ICollectingCompositeOperation operation, IProgressMonitor monitor);

  /**
   * Propagates the current open-composite-transaction id to the supplied
   * operation.
   *
   * @param operation     the operation to set the transaction id
   */
  public void propagateOpenCompositeTransactionId(IRegisterableOperation operation);
}
