/*
 * Stand-in for the application's IOutermostPackage: a model repository as the model-to-model layer sees it.
 */
package vellavex.mm.impl.m2m.rm3.core;

/**
 * A repository of model objects.
 *
 * @param <T> the type of the model objects
 */
public interface IOutermostPackage<T> {
}
