/*
 * Stand-in for the application's IAddOnContext: a context that adds to another one.
 */
package com.itiv.generalStore.model;

/** A context that adds to an original context; operations in it also belong to the original one. */
public interface IAddOnContext extends IContext {

	/** @return the id of the original context */
	String getOriginalContextId();
}
