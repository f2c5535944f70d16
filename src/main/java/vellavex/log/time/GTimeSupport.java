package vellavex.log.time;

import java.time.Instant;

/**
 * Time stamps for logs.
 */
public final class GTimeSupport {

	private GTimeSupport() {
	}

	/** @return the current time as an ISO-8601 string in UTC */
	public static String getGlobalTime() {
		// Instant.toString always writes UTC with a Z suffix, whatever the default time zone.
		return Instant.now().toString();
	}
}
