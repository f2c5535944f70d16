/*
 * Stand-in for the application's annotation PublishedApi (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a type of the published API. */
@Target(ElementType.TYPE)
public @interface PublishedApi {
	/** @return how the type may change */
	ChangePolicy value();
}
