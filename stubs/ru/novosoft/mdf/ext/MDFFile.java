/*
 * Stand-in for the model framework's MDFFile: a file stored in the model.
 */
package ru.novosoft.mdf.ext;

/** A model object that stands for a file kept in the repository. */
public interface MDFFile extends MDFObject {
}
