/*
 * Stand-in for the model framework's MDFAttributeInfo: the meta information of an attribute.
 */
package ru.novosoft.mdf.impl;

/** The meta information of an attribute. */
public interface MDFAttributeInfo {

	/** @return the type of the attribute's values */
	Class<?> getFeatureType();
}
