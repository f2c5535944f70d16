/*
 * Stand-in for the JMI (JSR-40) MOF model API, which no registry serves.
 */
package javax.jmi.model;

/** A reference of a MOF class: the feature through which one object holds others. */
public interface Reference {

	/** @return the name of the reference */
	String getName();
}
