package vellavex.operationsframework.operations;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class able to tolerate missing resources.
 */
public final class Messages {
	/** The bundle. */
	private static final ResourceBundle RESOURCE_BUNDLE;

	/*
	 * The static constructor. Open the bundle and store it in the static
	 * constant.
	 */
	static {
		// If the bundle cannot be loaded, an empty bundle is used instead so that lookups still
		// work.
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(Messages.class.getName());
		}
		catch(MissingResourceException eException) {
			// This bundle never resolves a key, so getString always falls back to returning the
			// key itself.
			bundle = new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};

			Log.logException("unable to open resource bundle "
                    + Messages.class.getName(), eException);
		}

		RESOURCE_BUNDLE = bundle;
	}

	/**
	 * Private constructor. This class contains only static utility methods.
	 */
	private Messages() {
	}

	/**
	 * Get the String for the given key.
	 * <p>
	 * Returns the key itself if no valid entry was found. The missing key is
	 * logged as a warning.
	 * </p>
	 * 
	 * @param key
	 *            the key.
	 * @return the found entry, if not the key itself.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch(MissingResourceException eException) {
			Log.warning("missing entry for key \"" + key + "\" in "
                    + "resource bundle "
                    + Messages.class.getName());
			// The key is returned instead of the text, so a missing entry shows up visibly but
			// does not fail.
			return key;
		}
	}

	/**
	 * Get the String with the given key, formatted using the given arguments.
	 * <p>
	 * The key is searched in the bundle.
	 * <p>
	 * If a valid entry is found, then the string is formatted using the
	 * arguments. If the key is not found then the key itself is formatted.
	 * The missing key gets logged.
	 * </p>
	 * 
	 * @param key
	 *            the key.
	 * @param arguments
	 *            the format arguments.
	 * @return the formatted string.
	 */
	public static String getString(String key, Object... arguments) {
		String string = getString(key);
		// When the key is missing, the key itself is used as the MessageFormat pattern.
		// Apostrophes and braces in it are then interpreted as format syntax.
		return MessageFormat.format(string, arguments);
	}
}
