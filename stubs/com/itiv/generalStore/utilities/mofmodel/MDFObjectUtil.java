/*
 * Stand-in for the application's MDFObjectUtil: helpers for model objects.
 */
package com.itiv.generalStore.utilities.mofmodel;

import javax.jmi.model.Reference;

import ru.novosoft.mdf.ext.MDFObject;

/** Helpers for model objects. */
public final class MDFObjectUtil {

	private MDFObjectUtil() {
	}

	/**
	 * @param roleName the name of the parent's feature holding the children, or {@code null} for the child class's
	 *        simple name with a lower-case first letter
	 * @return the composite reference through which the parent holds children of the class
	 */
	public static Reference getCompositReferenceFromParentToChild(MDFObject parent, Class<? extends MDFObject> childClass, String roleName) {
		String className = childClass.getSimpleName();
		String name = roleName != null ? roleName : Character.toLowerCase(className.charAt(0)) + className.substring(1);
		return () -> name;
	}
}
