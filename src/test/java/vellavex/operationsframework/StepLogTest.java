/*
 * Reads the history's step log, the list of OperationHistoryLoggingEntry items returned by the
 * IOperationHistoryLogger service. The list is taken once per class. Each test notes its size
 * before acting and, through steps, reads only the entries added after that point, as strings. The
 * tests check the text and count of entries for execute, undo, redo and a failed execute with its
 * revert, and that an operation with two contexts and a composite each give one entry.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.operationsframework.operations.NotExtendableCompositeOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * J31: the history's step log, got through the {@link IOperationHistoryLogger} service it registers.
 */
class StepLogTest extends FrameworkTestBase {

	private static ServiceReference<IOperationHistoryLogger> reference;
	/**
	 * Kept for the whole class and never cleared, so each test slices from its own start index.
	 */
	private static List<OperationHistoryLoggingEntry> entries;

	@BeforeAll
	static void getLogger() {
		reference = context().getServiceReference(IOperationHistoryLogger.class);
		entries = context().getService(reference).getOperationHistoryLoggingEntries();
	}

	@AfterAll
	static void ungetLogger() {
		context().ungetService(reference);
	}

	@Test
	void executeUndoRedoAndRevertAreLoggedInOrder() throws Exception {
		MDFRepository repository = openRepository();
		IUndoContext context = repository.getUndoManager();
		MDFObject block = createObject(repository, "Engine");
		Step rename = new Step(repository, "rename", () -> {
			block.refSetValue(NAME, "Gearbox");
			return Status.OK_STATUS;
		});
		Step failing = new Step(repository, "fail", () -> Status.error("refused"));
		// Taken after createObject, so entries from setup and from earlier tests are excluded.
		int start = entries.size();
		history.execute(rename, null, null);
		history.undo(context, null, null);
		history.redo(context, null, null);
		history.execute(failing, null, null);
		List<String> steps = steps(start);
		// Five entries: execute, undo and redo of rename, then two for failing, because a failed
		// execute is logged as EXECUTE and then REVERT.
		assertEquals(5, steps.size(), steps::toString);
		// An entry names its label, the operation's simple class name in parentheses, its hash
		// code and its contexts in brackets, for example ": EXECUTE rename (Step):<hash>
		// [_currentContext=<id>]; ".
		String renamed = " rename (Step):" + rename.hashCode() + " [_currentContext=" + MDFContextUtil.getContextID(repository) + "]; ";
		assertTrue(steps.get(0).contains(": EXECUTE" + renamed), steps.get(0));
		assertTrue(steps.get(1).contains(": UNDO" + renamed), steps.get(1));
		assertTrue(steps.get(2).contains(": REDO" + renamed), steps.get(2));
		// For the failed step only the part up to the opening bracket is compared.
		String failed = " fail (Step):" + failing.hashCode() + " [";
		assertTrue(steps.get(3).contains(": EXECUTE" + failed), steps.get(3));
		assertTrue(steps.get(4).contains(": REVERT" + failed), steps.get(4));
	}

	@Test
	void compositeAndOperationOverTwoRepositoriesAreLoggedOnce() throws Exception {
		MDFRepository first = openRepository();
		MDFRepository second = openRepository();
		Step both = new Step(first, "both", () -> Status.OK_STATUS);
		both.addContext(second);
		NotExtendableCompositeOperation composite = new NotExtendableCompositeOperation("pair");
		composite.add(new Step(first, "a", () -> Status.OK_STATUS));
		composite.add(new Step(first, "b", () -> Status.OK_STATUS));
		int start = entries.size();
		history.execute(both, null, null);
		history.execute(composite, null, null);
		List<String> steps = steps(start);
		// Two entries: one for both despite its two contexts, and one for the composite. Its
		// children a and b get no entry of their own.
		assertEquals(2, steps.size(), steps::toString);
		String firstId = MDFContextUtil.getContextID(first);
		String secondId = MDFContextUtil.getContextID(second);
		assertTrue(steps.get(0).contains(": EXECUTE both (Step):"), steps.get(0));
		assertTrue(steps.get(0).contains("[_currentContext=" + firstId + ", _currentContext=" + secondId + "]; "), steps.get(0));
		assertTrue(steps.get(0).contains(firstId + "=0") && steps.get(0).contains(secondId + "=0"), steps.get(0));
		// A composite's class part lists its children's class names in braces.
		assertTrue(steps.get(1).contains(": EXECUTE pair ({Step,Step}):" + composite.hashCode()), steps.get(1));
	}

	private static List<String> steps(int start) {
		return entries.subList(start, entries.size()).stream().map(Object::toString).toList();
	}

	/** An operation that returns what its supplier gives. */
	private static final class Step extends AbstractModelOperation {

		private final Supplier<IStatus> _result;

		Step(MDFRepository repository, String label, Supplier<IStatus> result) {
			super(label);
			_result = result;
			addContext(repository);
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			return _result.get();
		}
	}
}
