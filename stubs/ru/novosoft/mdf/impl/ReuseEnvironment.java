/*
 * Stand-in for the model framework's ReuseEnvironment: the environment a reuse operation works in.
 */
package ru.novosoft.mdf.impl;

/** The environment in which model elements are reused. */
public interface ReuseEnvironment {
}
