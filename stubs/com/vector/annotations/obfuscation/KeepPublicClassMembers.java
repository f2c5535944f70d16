/*
 * Stand-in for the application's annotation KeepPublicClassMembers (obfuscation marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Keeps the public members of the annotated type from obfuscation. */
@Target(ElementType.TYPE)
public @interface KeepPublicClassMembers {
}
