/*
 * Stand-in for the model framework's MDFAutoCloseable: the handle of a repository mode or scope.
 */
package ru.novosoft.mdf.ext;

/** Ends a repository mode or scope when closed; closing throws no checked exception. */
@FunctionalInterface
public interface MDFAutoCloseable extends AutoCloseable {

	/** Ends the mode or scope and restores what was there before it. */
	@Override
	void close();
}
