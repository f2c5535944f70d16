/*
 * Stand-in for the model repository layer's ModifiableObjectWrapper: a model object whose modifiable states
 * are requested.
 */
package vellavex.mdf.modification;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A model object as the key of requested modifiable states.
 *
 * @param object the wrapped object
 */
public record ModifiableObjectWrapper(MDFObject object) {
}
