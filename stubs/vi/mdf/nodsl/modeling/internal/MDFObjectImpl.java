/*
 * Stand-in for the model framework's implementation of model objects: an object of the in-memory repository.
 */
package vi.mdf.nodsl.modeling.internal;

import java.util.HashMap;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

/**
 * A model object of an {@link MDFRepository}: its feature values by name, its model type (the interface it was
 * created for) and its owner. Changes go through the repository, which records them.
 */
public class MDFObjectImpl implements MDFObject {

	/** The attribute that names an object within its context (and a file object after its local file). */
	public static final String NAME = "name"; //$NON-NLS-1$

	private final MDFRepository _repository;
	private final String _mofId;
	private final Class<? extends MDFObject> _type;
	private final MDFObject _owner;
	private final String _ownerFeature;
	private final Map<String, Object> _values = new HashMap<>();

	MDFObjectImpl(MDFRepository repository, String mofId, Class<? extends MDFObject> type, MDFObject owner, String ownerFeature) {
		_repository = repository;
		_mofId = mofId;
		_type = type;
		_owner = owner;
		_ownerFeature = ownerFeature;
	}

	@Override
	public String refMofId() {
		return _mofId;
	}

	@Override
	public Object refGetValue(String featureName) {
		return _values.get(featureName);
	}

	/** Changes the feature through the repository, which records the change. */
	@Override
	public void refSetValue(String featureName, Object value) {
		_repository.setValue(this, featureName, value);
	}

	/** @return whether the object is in its repository and the repository accepts changes */
	@Override
	public boolean hasWriteAccess() {
		return _repository.contains(this) && _repository.isChangeAllowed();
	}

	/** @return whether the current user has the object checked out: see {@link MDFRepository#isCheckedOut(MDFObject)} */
	@Override
	public boolean mdfIsCheckedOut() {
		return _repository.isCheckedOut(this);
	}

	@Override
	public String mdfGetFeatureOfContextNameAttribute() {
		return NAME;
	}

	@Override
	public MDFRepository mdfGetOutermostPackage() {
		return _repository;
	}

	/** @return the model type the object was created for */
	public Class<? extends MDFObject> getType() {
		return _type;
	}

	/** @return the owner, {@code null} for a root object */
	public MDFObject getOwner() {
		return _owner;
	}

	/** @return the owner's feature that lists this object, or {@code null} */
	String getOwnerFeature() {
		return _ownerFeature;
	}

	/** Stores the value without recording anything; returns the value before. */
	Object put(String featureName, Object value) {
		return _values.put(featureName, value);
	}

	@Override
	public String toString() {
		return _type.getSimpleName() + "[" + _mofId + (_values.containsKey(NAME) ? ", " + _values.get(NAME) : "") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A file object. */
	static final class File extends MDFObjectImpl implements MDFFile {

		File(MDFRepository repository, String mofId, Class<? extends MDFObject> type, MDFObject owner, String ownerFeature) {
			super(repository, mofId, type, owner, ownerFeature);
		}
	}
}
