/*
 * Stand-in for the model framework's MDFRelationInfo: the meta information of a relation.
 */
package ru.novosoft.mdf.impl;

/** The meta information of a relation between model objects. */
public interface MDFRelationInfo {
}
