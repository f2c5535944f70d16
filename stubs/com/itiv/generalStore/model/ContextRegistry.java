/*
 * Stand-in for the application's ContextRegistry: the contexts by id.
 */
package com.itiv.generalStore.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps context ids to the contexts; repositories register their context when they are opened. */
public final class ContextRegistry {

	private static final ContextRegistry DEFAULT = new ContextRegistry();

	private final Map<String, IContext> _contexts = new ConcurrentHashMap<>();

	private ContextRegistry() {
	}

	/** @return the registry */
	public static ContextRegistry getDefault() {
		return DEFAULT;
	}

	/** Registers the context under its id, replacing one registered before. */
	public void register(IContext context) {
		_contexts.put(context.getId(), context);
	}

	/** @return the context with the id, or {@code null} */
	public IContext getContext(String id) {
		return id == null ? null : _contexts.get(id);
	}
}
