/*
 * Stand-in for the model repository layer's ICheckoutModification: a change applied when elements are checked out.
 */
package vellavex.mdf.checkout.service;

/** A change applied to a check-out. */
public interface ICheckoutModification {
}
