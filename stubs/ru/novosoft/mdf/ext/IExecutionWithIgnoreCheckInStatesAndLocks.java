/*
 * Stand-in for the model framework's IExecutionWithIgnoreCheckInStatesAndLocks: the handle of an open
 * ignore-check-in-states-and-locks scope.
 */
package ru.novosoft.mdf.ext;

/** An open scope in which changes ignore check-in states and locks; its result is read through this handle, closing ends it. */
public interface IExecutionWithIgnoreCheckInStatesAndLocks extends IIgnoreCheckInStatesAndLocksResult, MDFAutoCloseable {
}
