/*
 * Stand-in for the model framework's IChangedAttributes: the attributes an ignore-checks scope saw changed.
 */
package ru.novosoft.mdf.ext;

import java.util.Map;
import java.util.Set;

/** The names of the changed features, per changed object. */
public interface IChangedAttributes extends Map<MDFObject, Set<String>> {
}
