/*
 * Stand-in for the model framework's undo action of a model change: one change of the in-memory repository.
 */
package vi.mdf.nodsl.modeling.internal;

import ru.novosoft.mdf.ext.MDFFile;

import vellavex.mdf.filesupport.undo.IFileBackupClearingUndoableAction;

import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

/**
 * The undo action of one change of an {@link MDFRepository}: a feature of an object set from the old to the new
 * value, or (feature {@code null}) the object put into or taken out of the repository (values are
 * {@link Boolean} existence flags). Undo and redo apply the old and the new value again.
 */
class ModelChange extends AbstractModelChangingMDFUndoableAction {

	private final MDFObjectImpl _object;
	private final String _feature;
	private final Object _oldValue;
	private final Object _newValue;

	private ModelChange(MDFRepository repository, MDFObjectImpl object, String feature, Object oldValue, Object newValue) {
		super(repository);
		_object = object;
		_feature = feature;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/** @return the undo action of the change; the creation of a file object keeps a file backup */
	static ModelChange of(MDFRepository repository, MDFObjectImpl object, String feature, Object oldValue, Object newValue) {
		if (feature == null && object instanceof MDFFile && Boolean.TRUE.equals(newValue)) {
			return new FileCreation(repository, object);
		}
		return new ModelChange(repository, object, feature, oldValue, newValue);
	}

	@Override
	public void undo() {
		getOutermostPackage().replay(_object, _feature, _oldValue);
	}

	@Override
	public void redoWithFlags() {
		getOutermostPackage().replay(_object, _feature, _newValue);
	}

	@Override
	protected MDFRepository getOutermostPackage() {
		return (MDFRepository)super.getOutermostPackage();
	}

	@Override
	public String toString() {
		return "change of " + (_feature == null ? "existence" : _feature) + " of " + _object + ": " + _oldValue + " -> " + _newValue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * The creation of a file object. Once undone, the file object taken out of the repository keeps the file's
	 * content for the redo: that is the backup {@link #clear()} removes.
	 */
	private static final class FileCreation extends ModelChange implements IFileBackupClearingUndoableAction {

		private boolean _cleared;

		FileCreation(MDFRepository repository, MDFObjectImpl file) {
			super(repository, file, null, Boolean.FALSE, Boolean.TRUE);
		}

		/** Removes the content kept by the undone file object; the creation can then no longer be redone. */
		@Override
		public void clear() {
			if (!getOutermostPackage().contains(super._object)) {
				super._object.put(MDFFileManager.CONTENT, null);
				_cleared = true;
			}
		}

		@Override
		public void redoWithFlags() {
			if (_cleared) {
				throw new IllegalStateException("The backup of " + super._object + " was cleared."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			super.redoWithFlags();
		}
	}
}
