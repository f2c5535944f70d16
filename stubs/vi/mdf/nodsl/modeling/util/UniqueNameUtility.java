/*
 * Stand-in for the application's UniqueNameUtility: checks of unique names.
 */
package vi.mdf.nodsl.modeling.util;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.MDFObjectImpl;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/** Checks of names that must be unique among the objects of one owner. */
public final class UniqueNameUtility {

	private UniqueNameUtility() {
	}

	/**
	 * @return whether the object may take the value (a name without its uniqueness suffix) as the attribute: no
	 *         other object of the same owner has it
	 */
	public static boolean canResetUniquenessNameSuffix(MDFObject object, String value, String attributeName) {
		MDFObject owner = ((MDFObjectImpl)object).getOwner();
		return ((MDFRepository)object.mdfGetOutermostPackage()).getOwnedObjects(owner, MDFObject.class).stream()
				.noneMatch(sibling -> sibling != object && value.equals(sibling.refGetValue(attributeName)));
	}
}
