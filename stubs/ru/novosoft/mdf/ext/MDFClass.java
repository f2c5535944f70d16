/*
 * Stand-in for the model framework's MDFClass: the meta-object (class proxy) of a model type.
 */
package ru.novosoft.mdf.ext;

/**
 * The meta-object of the model type {@code T}. As in the JMI mapping, a model type {@code X} has a class proxy
 * interface {@code XClass extends MDFClass<X>}.
 *
 * @param <T> the model type
 */
@FunctionalInterface
public interface MDFClass<T> {

	/** @return the class proxy interface of the model type */
	Class<?> mdfGetInterfaceClass();
}
