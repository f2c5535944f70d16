/*
 * Stand-in for the model framework's LocallyChangedRelations: the relations an ignore-checks scope saw added
 * or removed.
 */
package ru.novosoft.mdf.impl.locallychanged;

import java.util.ArrayList;

import ru.novosoft.mdf.ext.MDFObjectWrapper;

/** The relation changes recorded in a scope, in order. */
public class LocallyChangedRelations extends ArrayList<LocallyChangedRelations.Change> {

	private static final long serialVersionUID = 1L;

	/**
	 * One added or removed relation.
	 *
	 * @param source the object whose relation changed
	 * @param roleName the relation's role
	 * @param index the position in the relation
	 * @param related the object added or removed
	 * @param added true for an added, false for a removed relation
	 */
	public record Change(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper related, boolean added) {
	}
}
