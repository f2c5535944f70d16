/*
 * Stand-in for the application's annotation ChangePolicy (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

/** How a published API may change. */
public enum ChangePolicy {
	/** Changes depend on the classes that use it. */
	CLASS_DEPENDENCY,
	/** Additions are allowed. */
	ADDITIONS_ALLOWED
}
