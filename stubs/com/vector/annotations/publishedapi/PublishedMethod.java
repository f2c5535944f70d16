/*
 * Stand-in for the application's annotation PublishedMethod (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a published method or constructor. */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface PublishedMethod {
}
