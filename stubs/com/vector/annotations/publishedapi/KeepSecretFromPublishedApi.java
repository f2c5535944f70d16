/*
 * Stand-in for the application's annotation KeepSecretFromPublishedApi (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Hides a member from the published API. */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface KeepSecretFromPublishedApi {
}
