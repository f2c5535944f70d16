/*
 * Stand-in for the model repository layer's ModifiableStateObjectWrapper: a model object with one modifiable state.
 */
package vellavex.mdf.modification;

import ru.novosoft.mdf.ext.MDFObjectWrapper;

/**
 * A model object together with a modifiable state it misses.
 *
 * @param wrapper the object
 * @param state the state
 */
public record ModifiableStateObjectWrapper(MDFObjectWrapper wrapper, ModifiableState state) {
}
