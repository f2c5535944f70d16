/*
 * Stand-in for the model repository layer's ICheckoutValidator: a check run before elements are checked out.
 */
package vellavex.mdf.checkout.service;

/** A check run before a check-out. */
public interface ICheckoutValidator {
}
