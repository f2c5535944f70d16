package vellavex.log;

/**
 * The application's service that creates bug reports from the log.
 */
public interface IBugReportLogManager {

	/**
	 * Creates a bug report.
	 *
	 * @param lastOperation the name of the operation after which the report is created
	 */
	void createBugReport(String lastOperation);
}
