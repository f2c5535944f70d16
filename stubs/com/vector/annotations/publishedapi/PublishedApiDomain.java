/*
 * Stand-in for the application's annotation PublishedApiDomain (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Names the domain of a published type. */
@Target(ElementType.TYPE)
public @interface PublishedApiDomain {
	/** @return the domain */
	DomainType value();
}
