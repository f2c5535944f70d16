package vellavex.uuid;

import java.util.UUID;

/**
 * Creates unique ids.
 */
public final class UUIDFactory {

	private UUIDFactory() {
	}

	/** @return a new random UUID in its string form */
	public static String createUUID() {
		// A random version-4 UUID as 36 characters: 32 hex digits in groups of 8-4-4-4-12, joined
		// by hyphens.
		return UUID.randomUUID().toString();
	}
}
