/*
 * Stand-in for the model framework's TimeSliceMode: the mode a shadow for a time slice is created in.
 */
package ru.novosoft.mdf.ext;

/** The mode in which a time-slice shadow is created. */
public interface TimeSliceMode {
}
