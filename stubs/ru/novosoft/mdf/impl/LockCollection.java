/*
 * Stand-in for the model framework's LockCollection: the locks an ignore-checks result asks the lock step to take.
 */
package ru.novosoft.mdf.impl;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObjectWrapper;
import vellavex.mdf.modification.ModifiableState;

/**
 * The locks to take for the current user.
 *
 * @param states the modifiable states each object needs
 * @param sharedIds ids of elements the changes depend on without read access, which no other user may hold
 */
public record LockCollection(Map<MDFObjectWrapper, EnumSet<ModifiableState>> states, Set<String> sharedIds) {
}
