/*
 * Stand-in for the model repository layer's MDFRuntimeException: an unchecked failure of the model layer.
 */
package com.itiv.generalStore.model;

/** An unchecked failure of the model layer. */
public class MDFRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** @param cause the cause */
	public MDFRuntimeException(Throwable cause) {
		super(cause);
	}
}
