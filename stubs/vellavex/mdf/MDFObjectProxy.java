/*
 * Stand-in for the model repository layer's MDFObjectProxy: a placeholder for a model object not loaded yet.
 */
package vellavex.mdf;

/** A placeholder for a model object that is not loaded. */
public interface MDFObjectProxy {
}
