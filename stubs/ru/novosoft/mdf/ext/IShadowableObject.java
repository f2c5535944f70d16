/*
 * Stand-in for the model framework's IShadowableObject: an object that time-slice transactions can shadow.
 */
package ru.novosoft.mdf.ext;

/** An object of which a time-slice transaction works on a shadow copy. */
public interface IShadowableObject {
}
