/*
 * Each test points the bug-report folder at a fresh temporary directory, executes operations on
 * the shared history that log at a chosen severity, and counts the files written there. setUp
 * saves the level and folder properties; restore puts them back afterwards, turns report logging
 * off and re-applies the old level. The cases cover one report per active report-logging phase,
 * which entries each level counts, and the metric operation that reports only at ALL.
 */
package vellavex.operationsframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vellavex.host.HostServices;
import vellavex.log.Log;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * J30: with {@code enableCreateBugReportOnOperationFailures} set, an operation after which the log holds entries of
 * that level makes the host's bug-report writer write one report.
 */
class BugReportTest extends FrameworkTestBase {

	/**
	 * The system property that sets the report level; each test sets it before executing, because
	 * the level is applied to the execution that follows.
	 */
	private static final String LEVEL = "enableCreateBugReportOnOperationFailures";

	/**
	 * JUnit gives each test its own empty directory, so the file count covers only the reports of
	 * the running test.
	 */
	@TempDir
	Path reports;

	private String _oldLevel;
	private String _oldFolder;
	private MDFRepository _repository;

	@BeforeEach
	void setUp() {
		// Saved so the property can be put back after the test, or cleared if this returned null
		// because it was unset.
		_oldLevel = System.getProperty(LEVEL);
		_oldFolder = System.getProperty(HostServices.BUG_REPORT_FOLDER);
		// Set before any operation runs, so every report of the test lands in the temporary
		// directory.
		System.setProperty(HostServices.BUG_REPORT_FOLDER, reports.toString());
		_repository = openRepository();
	}

	@AfterEach
	void restore() {
		restore(LEVEL, _oldLevel);
		restore(HostServices.BUG_REPORT_FOLDER, _oldFolder);
		// Ends any report-logging phase a test left active. While a phase is active no further
		// report is written, as the first test shows.
		Log.getErrorHandler().setBugReportErrorWarningLoggingActive(false);
		// Re-applies the level that was set before the test to the shared error handler.
		Log.getErrorHandler().enableLoggingByLogLevel(_oldLevel);
	}

	@Test
	void errorInOperationWritesOneReportWhileReportLoggingIsActive() throws Exception {
		System.setProperty(LEVEL, "Error");
		history.execute(new Logging(_repository, () -> Log.errorMessage("gear missing")), null, null);
		List<Path> written = reports();
		// Exactly one file: the report of this first execution.
		assertEquals(1, written.size());
		List<String> report = Files.readAllLines(written.get(0));
		// The heading reads Logging, the class name; the operation's label is "logging".
		assertEquals("Bug report after operation Logging", report.get(0));
		// The supplier prints the whole report only when the check fails.
		assertTrue(report.get(1).contains("gear missing"), report::toString);
		assertTrue(Log.getErrorHandler().isBugReportErrorWarningLoggingActive());

		// A second error while report logging is still active writes no further file, so the count
		// stays at 1.
		history.execute(new Logging(_repository, () -> Log.errorMessage("gear missing again")), null, null);
		assertEquals(1, reports().size());
	}

	@Test
	void levelDecidesWhichEntriesCount() throws Exception {
		Runnable error = () -> Log.errorMessage("gear missing");
		Runnable warning = () -> Log.warning("gear worn");
		// At EXCEPTION a logged error message writes nothing, but a thrown exception writes one
		// report.
		assertEquals(0, reportsAfter("EXCEPTION", new Logging(_repository, error)));
		assertEquals(1, reportsAfter("EXCEPTION", new Logging(_repository, () -> {
			throw new IllegalStateException("gear broken");
		})));
		// ERROR does not count a warning, WARNING does, and FATAL does not count an error message.
		assertEquals(0, reportsAfter("ERROR", new Logging(_repository, warning)));
		assertEquals(1, reportsAfter("WARNING", new Logging(_repository, warning)));
		assertEquals(0, reportsAfter("FATAL", new Logging(_repository, error)));
	}

	@Test
	void metricOperationsReportOnlyAtLevelAll() throws Exception {
		// The same logged error writes a report for this operation only at ALL, not at ERROR or
		// WARNING.
		assertEquals(0, reportsAfter("ERROR", new ExecuteMetricOperation(_repository)));
		assertEquals(0, reportsAfter("WARNING", new ExecuteMetricOperation(_repository)));
		assertEquals(1, reportsAfter("ALL", new ExecuteMetricOperation(_repository)));
	}

	/** @return how many reports an execution at the given level wrote; ends the report logging it started */
	private int reportsAfter(String level, AbstractModelOperation operation) throws Exception {
		// Counts the files before and after, so reports left by earlier calls in the same test are
		// not counted.
		System.setProperty(LEVEL, level);
		int before = reports().size();
		history.execute(operation, null, null);
		// Ends the phase the execution may have started, so the next call in the same test can
		// write a report again.
		Log.getErrorHandler().setBugReportErrorWarningLoggingActive(false);
		return reports().size() - before;
	}

	private List<Path> reports() throws IOException {
		// The stream from Files.list holds the directory open until it is closed, hence the
		// try-with-resources.
		try (Stream<Path> files = Files.list(reports)) {
			return files.toList();
		}
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so an unset property is restored by clearing
		// it.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** An operation that logs while it runs. */
	private static class Logging extends AbstractModelOperation {

		private final Runnable _log;

		/**
		 * The repository passed in is the one each test opens in setUp.
		 */
		Logging(MDFRepository repository, Runnable log) {
			super("logging");
			_log = log;
			addContext(repository);
		}

		@Override
		public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
			// Returns OK whatever was logged, so only the log entries decide whether a report is
			// written, unless the action throws.
			_log.run();
			return Status.OK_STATUS;
		}
	}

	/** Named as the metric operation that only level ALL reports. */
	private static final class ExecuteMetricOperation extends Logging {

		/**
		 * Logs an error just as a Logging operation would; only the class differs.
		 */
		ExecuteMetricOperation(MDFRepository repository) {
			super(repository, () -> Log.errorMessage("metric failed"));
		}
	}
}
