package vellavex.log.handler;

import java.util.List;

/**
 * Keeps the exceptions, errors and warnings that are logged, so a bug report can be created from
 * them. {@link vellavex.log.Log#getErrorHandler()} returns the log's own handler.
 */
public interface IErrorHandler {

	/**
	 * Sets which logged entries are kept.
	 *
	 * @param logLevel the name of a {@link vellavex.log.LogLevelEnum} level: entries of that level
	 *            and the more severe ones are kept; {@code null} or an unknown name keeps none
	 */
	void enableLoggingByLogLevel(String logLevel);

	/** @return whether a bug report is being logged */
	boolean isBugReportErrorWarningLoggingActive();

	/**
	 * Starts or ends the logging of a bug report. While it is active, all exceptions, errors and
	 * warnings are kept; ending it clears the kept entries.
	 *
	 * @param active whether a bug report is being logged
	 */
	void setBugReportErrorWarningLoggingActive(boolean active);

	/** @return the kept exception entries */
	List<String> getExceptionLog();

	/** @return the kept error entries */
	List<String> getErrorLog();

	/** @return the kept warning entries */
	List<String> getWarningLog();
}
