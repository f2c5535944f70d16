/*
 * Stand-in for the model framework's RunStates: how a repository runs a piece of work.
 */
package ru.novosoft.mdf.impl;

/** A state a repository puts itself in while it runs a callable. */
public enum RunStates {
	/** Run inside a model transaction. */
	TRANSACTIONAL
}
