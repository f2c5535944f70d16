/*
 * Stand-in for the application's IContext: the context a model repository is opened in.
 */
package com.itiv.generalStore.model;

import ru.novosoft.mdf.ext.MDFObject;

import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

/** A context: an id and the repository opened in it. */
public interface IContext {

	/** @return the id of the context */
	String getId();

	/** @return the repository of the context */
	IOutermostPackage<MDFObject> getOutermostPackage();
}
