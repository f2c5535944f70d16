/*
 * Stand-in for the model repository layer's delta model: an in-memory record of a repository's unsaved changes.
 */
package vellavex.deltamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * The record of a repository's unsaved changes. Each change made through the model API is one entry; it belongs
 * to every save point open when it was made.
 */
public class DeltaModel implements IDeltaModel {

	private static final String PLUGIN_ID = "vellavex.deltamodel"; //$NON-NLS-1$

	/** One recorded change and whether the object existed after it; compared by identity. */
	private static final class Change {
		private final MDFObject _object;
		private final boolean _existsAfter;

		Change(MDFObject object, boolean exists) {
			_object = object;
			_existsAfter = exists;
		}
	}

	/** A save point and the changes made while it was open. */
	private static final class SavePoint {
		private final String _label;
		private final boolean _visible;
		private final Set<Change> _changes = new LinkedHashSet<>();
		private boolean _open = true;
		private boolean _undone;

		SavePoint(String label, boolean visible) {
			_label = label;
			_visible = visible;
		}
	}

	private final Predicate<MDFObject> _exists;
	private final List<Change> _record = new ArrayList<>();
	private final Map<String, SavePoint> _savePoints = new LinkedHashMap<>();

	/** @param exists tells whether an object still exists in the repository */
	public DeltaModel(Predicate<MDFObject> exists) {
		_exists = exists;
	}

	/** Records a change of an object (a feature, its creation or its deletion), made through the model API, under every open save point. */
	public synchronized void recordChange(MDFObject object) {
		Change change = new Change(object, _exists.test(object));
		_record.add(change);
		addToOpenSavePoints(List.of(change));
	}

	@Override
	public synchronized void addUndoSavePoint(String uuid, String label) {
		open(uuid, label, true);
	}

	@Override
	public synchronized void addInvisibleUndoSavePoint(String uuid, String label) {
		open(uuid, label, false);
	}

	@Override
	public synchronized void addUndoSavePointForRunUnlogged(String uuid, String label) {
		open(uuid, label, false);
	}

	private void open(String uuid, String label, boolean visible) {
		_savePoints.remove(uuid);
		_savePoints.put(uuid, new SavePoint(label, visible));
	}

	private void addToOpenSavePoints(List<Change> changes) {
		for (SavePoint savePoint : _savePoints.values()) {
			if (savePoint._open) {
				savePoint._changes.addAll(changes);
			}
		}
	}

	@Override
	public synchronized void undoTillSavePoint(String uuid, boolean revert) {
		SavePoint savePoint = _savePoints.get(uuid);
		if (savePoint == null) {
			return;
		}
		// save points opened later and still open were opened inside this one: their changes are part of it
		List<String> later = new ArrayList<>(_savePoints.keySet());
		later.subList(0, later.indexOf(uuid) + 1).clear();
		later.removeIf(id -> !_savePoints.get(id)._open);
		_savePoints.keySet().removeAll(later);
		savePoint._open = false;
		_record.removeAll(savePoint._changes);
		if (revert) {
			_savePoints.remove(uuid);
			_savePoints.values().forEach(other -> other._changes.removeAll(savePoint._changes));
		} else {
			savePoint._undone = true;
		}
	}

	@Override
	public synchronized void redoSavePoint(String uuid) {
		SavePoint savePoint = _savePoints.get(uuid);
		if (savePoint != null && savePoint._undone) {
			savePoint._undone = false;
			_record.addAll(savePoint._changes);
			addToOpenSavePoints(new ArrayList<>(savePoint._changes));
		}
	}

	/** An invisible operation's changes join the latest visible save point before it (they are undone with it). */
	@Override
	public synchronized void finishSavePoint(String uuid) {
		SavePoint savePoint = _savePoints.get(uuid);
		if (savePoint == null || !savePoint._open) {
			return;
		}
		savePoint._open = false;
		if (!savePoint._visible) {
			SavePoint previous = null;
			for (SavePoint other : _savePoints.values()) {
				if (other == savePoint) {
					break;
				}
				previous = other._visible && !other._undone ? other : previous;
			}
			if (previous != null) {
				previous._changes.addAll(savePoint._changes);
			}
			_savePoints.remove(uuid);
		}
	}

	@Override
	public synchronized void finishSavePointForRunUnlogged(String uuid) {
		_savePoints.remove(uuid);
	}

	/** The changes hold when each changed object exists, or is deleted, as its last change under the save point left it. */
	@Override
	public synchronized IStatus validate(String uuid) {
		SavePoint savePoint = _savePoints.get(uuid);
		if (savePoint == null) {
			return Status.OK_STATUS;
		}
		Map<MDFObject, Boolean> expected = new LinkedHashMap<>();
		savePoint._changes.forEach(change -> expected.put(change._object, change._existsAfter));
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "The changes of \"" + savePoint._label + "\" do not match the model.", null);
		expected.forEach((object, exists) -> {
			if (exists != _exists.test(object)) {
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "Object " + object.refMofId() + (exists ? " no longer exists." : " exists again.")));
			}
		});
		return status.isOK() ? Status.OK_STATUS : status;
	}

	@Override
	public synchronized int getSize() {
		return _record.size();
	}
}
