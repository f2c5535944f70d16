/*
 * Stand-in for the application's annotation PublishedField (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a published field. */
@Target(ElementType.FIELD)
public @interface PublishedField {
}
