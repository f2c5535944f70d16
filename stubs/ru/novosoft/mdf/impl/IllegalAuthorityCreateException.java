/*
 * Stand-in for the model framework's IllegalAuthorityCreateException: creating an object was denied by
 * authority management.
 */
package ru.novosoft.mdf.impl;

/** Thrown when authority management denies creating an object. */
public class IllegalAuthorityCreateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Object _denyingBaseObject;

	/**
	 * @param message the message
	 * @param denyingBaseObject the object whose authority denies the creation
	 */
	public IllegalAuthorityCreateException(String message, Object denyingBaseObject) {
		super(message);
		_denyingBaseObject = denyingBaseObject;
	}

	/** @return the object whose authority denies the creation */
	public Object getDenyingBaseObject() {
		return _denyingBaseObject;
	}
}
