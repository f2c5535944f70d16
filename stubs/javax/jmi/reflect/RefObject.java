/*
 * Stand-in for the JMI (JSR-40) reflective API, which no registry serves: the members its callers use.
 */
package javax.jmi.reflect;

/** A model object, read and changed by feature name. */
public interface RefObject {

	/** @return the object's id, unique and stable within its model store */
	String refMofId();

	/** @return the value of the named feature */
	Object refGetValue(String featureName);

	/** Sets the value of the named feature. */
	void refSetValue(String featureName, Object value);
}
