package vellavex.operationsframework.operations;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Interface for operations which contain multiple operations (at least including {@link ICompositeOperation}s).
 */
public interface IOperationContainer {

	/**
	 * Returns a nicely formatted representation of the labels of all contained operations.
	 * 
	 * @return the formatted labels
	 */
	String getFormattedLabels();

	/**
	 * Returns the contained operations.
	 * 
	 * @return all contained operations, not <code>null</code>
	 */
	List<IUndoableOperation> getOperations();
	
	/**
	 * Helper class implementing/unifying the formatting of {@link IOperationContainer} implementations.
	 *
	 */
	static final class OperationsFormatter {

		/**
		 * Returns a nicely formatted representation of the labels of the given operations.
		 * 
		 * @param operations
		 *            the operations to format
		 * @return the formatted labels
		 */
		public static String formatOperations(IUndoableOperation... operations) {
			// The writer is flushed before reading so no buffered text is lost.
			StringWriter result = new StringWriter();
			PrintWriter out = new PrintWriter(result);
			formatOperations(out, operations);
			out.flush();
			return result.toString();
		}
		
		/**
		 * Prints a nicely formatted representation of the labels of the given operations.
		 * 
		 * @param out
		 *            the stream to write the representation to
		 * @param operations
		 *            the operations to format
		 */
		public static void formatOperations(PrintWriter out, IUndoableOperation[] operations) {
			// Output is always wrapped in angle brackets, so null or empty input prints "<>".
			out.print('<');
			if (operations != null && operations.length > 0) {
				// Nested containers print their own formatted labels, giving a bracketed group
				// inside the list, e.g. "<a, <b, c>>".
				if (operations[0] instanceof IOperationContainer) {
					out.print(((IOperationContainer) operations[0]).getFormattedLabels());
				} else {
					out.print(operations[0].getLabel());
				}
				// The first element is printed before the loop so separators only appear between
				// elements.
				for (int i = 1; i < operations.length; i++) {
					out.print(", "); //$NON-NLS-1$
					if (operations[i] instanceof IOperationContainer) {
						out.print(((IOperationContainer) operations[i]).getFormattedLabels());
					} else {
						out.print(operations[i].getLabel());
					}
				}
			}
			out.print('>');
		}
	}
}
