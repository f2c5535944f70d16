/*
 * Stand-in for the application's annotation Keep (obfuscation marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Keeps the annotated type from obfuscation. */
@Target(ElementType.TYPE)
public @interface Keep {
}
