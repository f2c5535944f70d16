/*
 * Stand-in for the model framework's MDFObjectWrapper: a model object as a key of lock and state records.
 */
package ru.novosoft.mdf.ext;

/**
 * A model object as a key of lock and modifiable-state records.
 *
 * @param object the wrapped object
 */
public record MDFObjectWrapper(MDFObject object) {
}
