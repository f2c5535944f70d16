/*
 * Stand-in for the application's MDFContextUtil: context helpers.
 */
package vi.mdf.nodsl.modeling.util.context;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/** Context helpers. */
public final class MDFContextUtil {

	private MDFContextUtil() {
	}

	/** @return the id of the repository's context */
	public static String getContextID(MDFOutermostPackage outermostPackage) {
		return outermostPackage.getDB().getContext().getId();
	}
}
