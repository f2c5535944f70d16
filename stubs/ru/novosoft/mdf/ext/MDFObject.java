/*
 * Stand-in for the model framework's MDFObject: a model object of a repository, read and changed through JMI.
 */
package ru.novosoft.mdf.ext;

import javax.jmi.reflect.RefObject;

/** A model object held by a repository ({@link MDFOutermostPackage}). */
public interface MDFObject extends RefObject {

	/** @return whether the object may be changed now */
	boolean hasWriteAccess();

	/** @return whether the object is checked out for the current user */
	boolean mdfIsCheckedOut();

	/** @return the name of the attribute that names the object within its context */
	String mdfGetFeatureOfContextNameAttribute();

	/** @return the repository holding the object */
	MDFOutermostPackage mdfGetOutermostPackage();
}
