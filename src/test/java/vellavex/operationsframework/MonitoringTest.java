/*
 * Checks the trace log lines the framework prints while an operation executes. samplingPoints
 * redirects System.out and sets the log level property to TRACE. It runs the action, restores both
 * and keeps only lines containing "Sampling point ". Create executes its nested operation through
 * the shared history before creating one object. This lets the second test compare the inner and
 * outer points, while the first checks the values of a single operation.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.host.HostServices;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J32: executing an operation reports the sampling points of its enablement, its execution and the history's
 * execution through the log (trace level) when they close.
 */
class MonitoringTest extends FrameworkTestBase {

	/**
	 * System property that selects the log level; it is overridden only while samplingPoints runs
	 * its action.
	 */
	private static final String LOG_LEVEL = "vellavex.log.level";

	@Test
	void executionReportsSamplingPointsWithOperationUserAndDeltaValues() throws Throwable {
		// This repository carries a model name and user values and gets its undo context from
		// HostServices, unlike those from openRepository.
		MDFRepository repository = HostServices.attachUndoContext(new MDFRepository("monitored", "Powertrain", "alice", "designer"));
		List<String> points = samplingPoints(() -> history.execute(new Create(repository, null), null, null));
		// Exactly three points are expected: enablement, execution, and the history's execution.
		// On mismatch the message lists them all.
		assertEquals(3, points.size(), points::toString);
		String operation = "{operation.class.name=" + Create.class.getTypeName()
				+ ", operation.label=create, user.accountName=***, user.roleName=***, operation.modelNames=[Powertrain]}";
		assertTrue(points.get(0).contains("Sampling point OPERATION_ENABLEMENT: ") && points.get(0).endsWith(operation), points.get(0));
		assertTrue(points.get(1).contains("Sampling point OPERATION_EXECUTION: ") && points.get(1).endsWith(operation), points.get(1));
		// Zero delta elements before and one after, since Create makes a single object.
		assertTrue(points.get(2).contains("Sampling point OPERATION: ")
				&& points.get(2).endsWith("{Delta Elements (before operation)=0, New Delta Elements=1, operation.modelNames=[Powertrain]}"),
				points.get(2));
	}

	@Test
	void nestedExecutionAndLocalRepositoryAddNoDeltaOrUserValues() throws Throwable {
		MDFRepository repository = openRepository();
		Create inner = new Create(repository, null);
		List<String> points = samplingPoints(() -> history.execute(new Create(repository, inner), null, null));
		// The outer operation's point closes after everything nested in it, so it is the last
		// line.
		String outerOperation = points.get(points.size() - 1);
		// The first OPERATION line belongs to the inner operation, which closes before the outer.
		String innerOperation = points.stream().filter(point -> point.contains("Sampling point OPERATION: ")).findFirst().orElseThrow();
		assertTrue(innerOperation.endsWith(" ms {}"), points::toString);
		// Two new delta elements: the inner's object and the outer's. This repository adds no
		// model names and no user values.
		assertTrue(outerOperation.endsWith("{Delta Elements (before operation)=0, New Delta Elements=2, operation.modelNames=[]}"), outerOperation);
		assertTrue(points.get(0).endsWith("{operation.class.name=" + Create.class.getTypeName() + ", operation.label=create, operation.modelNames=[]}"),
				points.get(0));
	}

	/** @return the sampling points the log printed while the action ran at trace level */
	private static List<String> samplingPoints(Executable action) throws Throwable {
		// The original stream and property value are saved so the finally block can put them back.
		PrintStream out = System.out;
		String level = System.getProperty(LOG_LEVEL);
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each line reach the buffer as it is printed.
		System.setOut(new PrintStream(captured, true));
		System.setProperty(LOG_LEVEL, "TRACE");
		try {
			action.execute();
		} finally {
			System.setOut(out);
			// A null saved value means the property was unset; System.setProperty rejects null, so
			// it is cleared instead.
			if (level == null) {
				System.clearProperty(LOG_LEVEL);
			} else {
				System.setProperty(LOG_LEVEL, level);
			}
		}
		return captured.toString().lines().filter(line -> line.contains("Sampling point ")).toList();
	}

	/** An operation that creates an object, and first executes a nested operation if it has one. */
	private static final class Create extends AbstractModelOperation {

		private final AbstractModelOperation _nested;
		private final MDFRepository _repository;

		Create(MDFRepository repository, AbstractModelOperation nested) {
			super("create");
			_repository = repository;
			_nested = nested;
			addContext(repository);
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) throws org.eclipse.core.commands.ExecutionException {
			// Executing through the shared history from inside exec makes _nested a nested
			// operation of this one.
			if (_nested != null) {
				history.execute(_nested, null, null);
			}
			// The object is created with no parent or role, so each Create adds exactly one
			// element.
			_repository.createObject(MDFObject.class, null, null, null);
			return Status.OK_STATUS;
		}
	}
}
