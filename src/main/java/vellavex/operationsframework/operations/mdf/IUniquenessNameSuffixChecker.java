/*
 * Static checks on whether an object's uniqueness name suffix can be reset for a given attribute
 * value; after a precondition they delegate to UniqueNameUtility. A null value is passed as an
 * empty string, and any other value is trimmed.
 */
package vellavex.operationsframework.operations.mdf;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.UniqueNameUtility;

public class IUniquenessNameSuffixChecker {

	/**
	 * Returns false without asking the utility when the object lacks write access or is not
	 * checked out.
	 */
	public static boolean checkUniquenessSuffix(MDFObject object, String value, String attributeName) {
		if (!object.hasWriteAccess() || !object.mdfIsCheckedOut()) {
			return false;
		} else {
			return UniqueNameUtility.canResetUniquenessNameSuffix(object, value == null ? "" : value.trim(), attributeName);
		}
	}

	/**
	 * Only the object's context name attribute qualifies; unlike the method above, access and
	 * checkout are not checked here.
	 */
	public static boolean checkUniquenessSuffixContextNameAttribute(MDFObject object, String value, String attributeName) {
		if (!attributeName.equals(object.mdfGetFeatureOfContextNameAttribute())) {
			return false;
		}
		return UniqueNameUtility.canResetUniquenessNameSuffix(object, value == null ? "" : value.trim(), attributeName);
	}
}
