/*
 * Stand-in for the model framework's MDFFeatureEvent: the notice of one model change.
 */
package ru.novosoft.mdf.ext.event;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Reports a change of a feature of a model object. A {@code null} feature name reports that the object was
 * created (new value {@link Boolean#TRUE}) or deleted (new value {@link Boolean#FALSE}).
 */
public final class MDFFeatureEvent {

	private final MDFObject _object;
	private final String _featureName;
	private final Object _oldValue;
	private final Object _newValue;
	private final boolean _causedByMerging;

	/**
	 * @param object the changed object
	 * @param featureName the changed feature, {@code null} for the creation or deletion of the object
	 * @param oldValue the value before the change
	 * @param newValue the value after the change
	 * @param causedByMerging whether the change came from merging a server update into the model
	 */
	public MDFFeatureEvent(MDFObject object, String featureName, Object oldValue, Object newValue, boolean causedByMerging) {
		_object = object;
		_featureName = featureName;
		_oldValue = oldValue;
		_newValue = newValue;
		_causedByMerging = causedByMerging;
	}

	/** @return the changed object */
	public MDFObject getObject() {
		return _object;
	}

	/** @return the changed feature, {@code null} for the creation or deletion of the object */
	public String getFeatureName() {
		return _featureName;
	}

	/** @return the value before the change */
	public Object getOldValue() {
		return _oldValue;
	}

	/** @return the value after the change */
	public Object getNewValue() {
		return _newValue;
	}

	/** @return whether the change came from merging a server update into the model */
	public boolean isCausedByMerging() {
		return _causedByMerging;
	}

	@Override
	public String toString() {
		return _object + "." + (_featureName == null ? "<existence>" : _featureName) + ": " + _oldValue + " -> " + _newValue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
