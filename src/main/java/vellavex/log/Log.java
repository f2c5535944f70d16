package vellavex.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vellavex.log.handler.IErrorHandler;
import vellavex.log.time.GTimeSupport;

/**
 * The logging facade. Entries go to {@code System.err} (exceptions, errors, warnings) or
 * {@code System.out} (info, trace) with time, level and thread. Messages with {@code {n}}
 * placeholders are formatted with their arguments by {@link MessageFormat}; other arguments are
 * appended. Entries up to the level of the system property {@code vellavex.log.level} (read for
 * each entry, default {@code INFO}) are written; the {@link #getErrorHandler() error handler} keeps
 * exceptions, errors and warnings for bug reports.
 */
public final class Log {

	private static final String PLUGIN_ID = "vellavex.log"; //$NON-NLS-1$
	/**
	 * Matches "{" followed by a digit. Only messages with such an index go through MessageFormat,
	 * so "{x}" gets its arguments appended instead.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d"); //$NON-NLS-1$
	private static final BugReportErrorHandler ERROR_HANDLER = new BugReportErrorHandler();

	private Log() {
	}

	/**
	 * Logs a status with its children: errors as errors (or exceptions when they carry one),
	 * warnings as warnings, anything else as info.
	 *
	 * @param status the status
	 */
	public static void log(IStatus status) {
		LogLevelEnum level;
		switch (status.getSeverity()) {
			case IStatus.ERROR:
				// An error that carries a throwable counts as an exception, so its stack trace is
				// printed and it is kept in the exception log.
				level = status.getException() != null ? LogLevelEnum.EXCEPTION : LogLevelEnum.ERROR;
				break;
			case IStatus.WARNING:
				level = LogLevelEnum.WARNING;
				break;
			default:
				level = LogLevelEnum.INFO;
		}
		StringBuilder text = new StringBuilder();
		// The root starts unindented; each level of children gets one more tab.
		describe(status, "", text); //$NON-NLS-1$
		write(level, text.toString(), status.getException());
	}

	/**
	 * Logs a status made of the given parts.
	 *
	 * @param severity the severity, one of the {@link IStatus} severities
	 * @param code the code
	 * @param message the message
	 * @param exception the exception, may be {@code null}
	 */
	public static void log(int severity, int code, String message, Throwable exception) {
		log(new Status(severity, PLUGIN_ID, code, message, exception));
	}

	/**
	 * Logs a status unless it is OK.
	 *
	 * @param status the status, may be {@code null}
	 */
	public static void logIfNotOK(IStatus status) {
		if (status != null && !status.isOK()) {
			log(status);
		}
	}

	/**
	 * Logs an exception with its stack trace.
	 *
	 * @param message the message
	 * @param exception the exception
	 * @param args the arguments of the message
	 */
	public static void logException(String message, Throwable exception, Object... args) {
		write(LogLevelEnum.EXCEPTION, format(message, args), exception);
	}

	/**
	 * Logs a warning.
	 *
	 * @param message the message
	 * @param args the arguments of the message
	 */
	public static void warning(String message, Object... args) {
		write(LogLevelEnum.WARNING, format(message, args), null);
	}

	/**
	 * Logs an error.
	 *
	 * @param message the message
	 * @param args the arguments of the message
	 */
	public static void errorMessage(String message, Object... args) {
		write(LogLevelEnum.ERROR, format(message, args), null);
	}

	/**
	 * Logs an error followed by the stack of the current thread or of all threads.
	 *
	 * @param allThreads whether the stacks of all threads are dumped
	 * @param message the message
	 * @param args the arguments of the message
	 */
	public static void errorMessageWithStacktrace(boolean allThreads, String message, Object... args) {
		errorMessage(message, args);
		if (allThreads) {
			dumpThreads();
		} else {
			dumpCurrentThread();
		}
	}

	/**
	 * Logs details for developers.
	 *
	 * @param message the message
	 * @param args the arguments of the message
	 */
	public static void trace(String message, Object... args) {
		write(LogLevelEnum.TRACE, format(message, args), null);
	}

	/**
	 * Logs information.
	 *
	 * @param message the message
	 * @param args the arguments of the message
	 */
	public static void printInfoText(String message, Object... args) {
		write(LogLevelEnum.INFO, format(message, args), null);
	}

	/** Prints the stacks of all threads to {@code System.err}. */
	public static void dumpThreads() {
		StringBuilder text = new StringBuilder("Thread dump"); //$NON-NLS-1$
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			appendStack(entry.getKey(), entry.getValue(), text);
		}
		// Dumps always go to System.err with the INFO label, bypassing the level threshold and the
		// error handler.
		print(System.err, LogLevelEnum.INFO, text.toString());
	}

	/** Prints the stack of the current thread to {@code System.err}. */
	public static void dumpCurrentThread() {
		StringBuilder text = new StringBuilder("Stack of the current thread"); //$NON-NLS-1$
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// leaves out getStackTrace and this method
		appendStack(Thread.currentThread(), Arrays.copyOfRange(stack, Math.min(2, stack.length), stack.length), text);
		print(System.err, LogLevelEnum.INFO, text.toString());
	}

	/** @return the handler that keeps the logged exceptions, errors and warnings for bug reports */
	public static IErrorHandler getErrorHandler() {
		return ERROR_HANDLER;
	}

	private static LogLevelEnum threshold(String name) {
		LogLevelEnum level = LogLevelEnum.parse(name);
		// An unset or unknown property name falls back to INFO.
		return level == null ? LogLevelEnum.INFO : level;
	}

	private static String format(String message, Object[] args) {
		// Without arguments the message is returned as typed, even if it holds placeholders or
		// quotes.
		if (args == null || args.length == 0) {
			return message;
		}
		if (message != null && PLACEHOLDER.matcher(message).find()) {
			try {
				// MessageFormat treats a single quote as the start of quoted text, so quotes in
				// such messages can change the output.
				return MessageFormat.format(message, args);
			} catch (IllegalArgumentException e) {
				// not a valid pattern: the arguments are appended below
			}
		}
		// Fallback example: "Count" with arguments 3 and "a" gives "Count [3, a]". Nested arrays
		// show their contents, and a null message prints as "null".
		return message + " " + Arrays.deepToString(args); //$NON-NLS-1$
	}

	private static void describe(IStatus status, String indent, StringBuilder text) {
		// Example line: "Saved [vellavex.log, code 0]".
		text.append(indent).append(status.getMessage()).append(" [").append(status.getPlugin()) //$NON-NLS-1$
				.append(", code ").append(status.getCode()).append(']'); //$NON-NLS-1$
		for (IStatus child : status.getChildren()) {
			text.append(System.lineSeparator());
			describe(child, indent + '\t', text);
		}
	}

	private static void appendStack(Thread thread, StackTraceElement[] stack, StringBuilder text) {
		text.append(System.lineSeparator()).append('"').append(thread.getName()).append("\" ").append(thread.getState()); //$NON-NLS-1$
		for (StackTraceElement element : stack) {
			text.append(System.lineSeparator()).append("\tat ").append(element); //$NON-NLS-1$
		}
	}

	private static void write(LogLevelEnum level, String message, Throwable exception) {
		String text = message;
		if (exception != null) {
			StringWriter trace = new StringWriter();
			exception.printStackTrace(new PrintWriter(trace));
			// stripTrailing drops the line separator printStackTrace ends with, so println leaves
			// no empty line.
			text = message + System.lineSeparator() + trace.toString().stripTrailing();
		}
		// Entries are kept before the threshold check, so the handler keeps them by its own level
		// even when the console filters them out.
		ERROR_HANDLER.keep(level, text);
		// The property is read for every entry, so a change takes effect on the next one. Lower
		// ordinals are more severe: a WARNING threshold prints EXCEPTION, ERROR and WARNING but
		// not INFO.
		if (level.compareTo(threshold(System.getProperty("vellavex.log.level"))) <= 0) { //$NON-NLS-1$
			// EXCEPTION, ERROR and WARNING go to System.err; INFO and TRACE go to System.out.
			print(level.compareTo(LogLevelEnum.WARNING) <= 0 ? System.err : System.out, level, text);
		}
	}

	private static void print(PrintStream stream, LogLevelEnum level, String text) {
		stream.println(GTimeSupport.getGlobalTime() + ' ' + level + " [" + Thread.currentThread().getName() + "] " + text); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The log's own {@link IErrorHandler}: keeps the exceptions, errors and warnings written
	 * through {@link Log} up to the enabled level, or all of them while a bug report is active.
	 */
	private static final class BugReportErrorHandler implements IErrorHandler {

		/**
		 * Copy-on-write lists let any thread add entries while readers iterate over a stable
		 * snapshot.
		 */
		private final List<String> _exceptionLog = new CopyOnWriteArrayList<>();
		private final List<String> _errorLog = new CopyOnWriteArrayList<>();
		private final List<String> _warningLog = new CopyOnWriteArrayList<>();
		/**
		 * Volatile, because the level and flag are set and read from different threads without
		 * locking.
		 */
		private volatile LogLevelEnum _keptLevel;
		private volatile boolean _bugReportActive;

		@Override
		public void enableLoggingByLogLevel(String logLevel) {
			_keptLevel = LogLevelEnum.parse(logLevel);
		}

		@Override
		public boolean isBugReportErrorWarningLoggingActive() {
			return _bugReportActive;
		}

		@Override
		public void setBugReportErrorWarningLoggingActive(boolean active) {
			_bugReportActive = active;
			// Ending a bug report clears the kept entries; starting one keeps what is already
			// there.
			if (!active) {
				_exceptionLog.clear();
				_errorLog.clear();
				_warningLog.clear();
			}
		}

		@Override
		public List<String> getExceptionLog() {
			// The unmodifiable view still shows entries added later.
			return Collections.unmodifiableList(_exceptionLog);
		}

		@Override
		public List<String> getErrorLog() {
			return Collections.unmodifiableList(_errorLog);
		}

		@Override
		public List<String> getWarningLog() {
			return Collections.unmodifiableList(_warningLog);
		}

		void keep(LogLevelEnum level, String text) {
			// An active bug report keeps every level. Otherwise the kept level is the one last
			// enabled; null (never set or unknown) keeps nothing.
			LogLevelEnum kept = _bugReportActive ? LogLevelEnum.ALL : _keptLevel;
			if (kept == null || level.compareTo(kept) > 0) {
				return;
			}
			switch (level) {
				case EXCEPTION:
					_exceptionLog.add(text);
					break;
				case ERROR:
					_errorLog.add(text);
					break;
				case WARNING:
					_warningLog.add(text);
					break;
				default:
					// only exceptions, errors and warnings are kept
			}
		}
	}
}
