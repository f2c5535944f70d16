package vellavex.log;

import java.util.Locale;

/**
 * The levels of {@link Log}, from the most to the least severe. As a threshold, a level includes
 * every level before it: {@code WARNING} covers exceptions, errors and warnings, {@code ALL} covers
 * everything.
 */
public enum LogLevelEnum {
	/** Exceptions with their stack traces. */
	EXCEPTION,
	/** Errors. */
	ERROR,
	/** Warnings. */
	WARNING,
	/** Information for the user. */
	INFO,
	/** Details for developers. */
	TRACE,
	/** Every level. */
	ALL;

	/**
	 * @param name a level name in any case, may be {@code null}
	 * @return the level of that name, {@code null} for {@code null} or an unknown name
	 */
	static LogLevelEnum parse(String name) {
		try {
			// Trimming and upper-casing with Locale.ROOT lets " warning " match WARNING whatever
			// the default locale.
			return name == null ? null : valueOf(name.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
