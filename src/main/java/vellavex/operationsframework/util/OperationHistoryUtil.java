/*
 * Static helpers pass a Callable to the global operation history's dispatch and return its Future
 * or block for the result.
 */
package vellavex.operationsframework.util;

import vellavex.operationsframework.ExtendableOperationHistory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.core.commands.operations.OperationHistoryFactory;

public class OperationHistoryUtil {

	public static <Result> Future<Result> dispatch(Callable<Result> callable) {
		// Throws ClassCastException if the global history is not an ExtendableOperationHistory.
		return ((ExtendableOperationHistory) OperationHistoryFactory.getOperationHistory()).dispatch(callable);
	}

	public static <Result> Result dispatchAndGetResult(Callable<Result> callable) throws InterruptedException, ExecutionException {
		Future<Result> future = dispatch(callable);
		// Blocks until done; a callable's exception arrives wrapped in ExecutionException.
		return future.get();
	}
}
