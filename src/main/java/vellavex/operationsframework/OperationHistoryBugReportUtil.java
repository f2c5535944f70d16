package vellavex.operationsframework;

import vellavex.log.IBugReportLogManager;
import vellavex.log.Log;
import vellavex.log.LogLevelEnum;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This class contains methods related to operation history bug reports.
 * 
 */
public class OperationHistoryBugReportUtil {

    /**
     * Method for checking Operation Log by LogLevel.
     * 
     * @param logLevel
     *            The respective LogLevel as string.
     * @param originalOperation
     *            The respective Operation as string.
     */
    static void checkOperationLogByLogLevel(String logLevel, String originalOperation) {

        // A null or unrecognised log level creates no report. The names are compared ignoring
        // case.
        if (null != logLevel) {
            if (logLevel.equalsIgnoreCase(LogLevelEnum.EXCEPTION.toString())) {
                createBugReportOnLogStateException(originalOperation);
            } else if (logLevel.equalsIgnoreCase(LogLevelEnum.ERROR.toString())) {
                createBugReportOnLogStateError(originalOperation);
            } else if (logLevel.equalsIgnoreCase(LogLevelEnum.WARNING.toString())) {
                createBugReportOnLogStateWarning(originalOperation);
            } else if (logLevel.equalsIgnoreCase(LogLevelEnum.ALL.toString())) {
                createBugReportOnLogStateAll(originalOperation);
            }
        }
    }

    /**
     * Prepares the bug report creation.
     * 
     * @param lastOperation
     */
    private static void createBugReportOnLogState(String lastOperation) {

        // The active flag is set after the first report, so at most one report is created until it
        // is cleared again.
        if (!Log.getErrorHandler().isBugReportErrorWarningLoggingActive()) {
            // The service is looked up anew for every report and released after it.
            final BundleContext context = OperationsFrameworkActivator.getContext().getBundle().getBundleContext();
            final ServiceReference<IBugReportLogManager> serviceReference = context.getServiceReference(IBugReportLogManager.class);
            final IBugReportLogManager service = context.getService(serviceReference);
            try {
                service.createBugReport(lastOperation);
            } finally {
                context.ungetService(serviceReference);
            }
            Log.getErrorHandler().setBugReportErrorWarningLoggingActive(true);
        }
    }

    /**
     * Method for creating the bug report only on log level Exception.
     */
    private static void createBugReportOnLogStateException(String lastOperation) {

        final List<String> exceptionLog = Log.getErrorHandler().getExceptionLog();

        if (!exceptionLog.isEmpty() && !Log.getErrorHandler().isBugReportErrorWarningLoggingActive()) {
            // The two metric operations never trigger a report at this level.
            if (!lastOperation.equals("ExecuteMetricOperation") && !lastOperation.equals("RunMetricExecutorOperation")) {
                createBugReportOnLogState(lastOperation);
            }
        }
    }

    /**
     * Method for creating the bug report only on log level Error.
     */
    private static void createBugReportOnLogStateError(String lastOperation) {

        final List<String> errorLog = Log.getErrorHandler().getErrorLog();

        if (!errorLog.isEmpty() && !Log.getErrorHandler().isBugReportErrorWarningLoggingActive()) {
            if (!lastOperation.equals("ExecuteMetricOperation") && !lastOperation.equals("RunMetricExecutorOperation")) {
                createBugReportOnLogState(lastOperation);
            }
        }
    }

    /**
     * Method for creating the bug report only on log level Warning.
     */
    static void createBugReportOnLogStateWarning(String lastOperation) {

        final List<String> errorLog = Log.getErrorHandler().getErrorLog();
        final List<String> warningLog = Log.getErrorHandler().getWarningLog();

        // At warning level, a report is triggered by errors as well as warnings.
        if ((!errorLog.isEmpty() || !warningLog.isEmpty()) && !Log.getErrorHandler().isBugReportErrorWarningLoggingActive()) {
            if (!lastOperation.equals("ExecuteMetricOperation") && !lastOperation.equals("RunMetricExecutorOperation")) {
                createBugReportOnLogState(lastOperation);
            }
        }
    }

    /**
     * Method for creating the bug report on log level All, for every operation.
     */
    private static void createBugReportOnLogStateAll(final String lastOperation) {

        final List<String> errorLog = Log.getErrorHandler().getErrorLog();
        final List<String> warningLog = Log.getErrorHandler().getWarningLog();

        // Unlike the other levels, this one has no exclusion for the metric operations.
        if ((!errorLog.isEmpty() || !warningLog.isEmpty()) && !Log.getErrorHandler().isBugReportErrorWarningLoggingActive()) {
            createBugReportOnLogState(lastOperation);
        }
    }
}
