/*
 * Mutable holder for the result of a copy: the target object, the elements created and a map from
 * new UUIDs to the old ones they replace. Getters and setters hand over the stored references as
 * they are, so a caller changing a returned list or map changes this object.
 */
package vellavex.operationsframework.operations.mdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;

public class FileCopyResultInfo {

	private MDFObject _target;
	/**
	 * The constructor always overwrites these initial values, so a null argument leaves the field
	 * null.
	 */
	private List<MDFObject> _createdElements = new ArrayList<>();
	private Map<String, String> _uuidReplacementMapNewToOld = new HashMap<>();

	protected FileCopyResultInfo(MDFObject target, List<MDFObject> createdElements, Map<String, String> uuidReplacementMapNewToOld) {
		this._target = target;
		this._createdElements = createdElements;
		this._uuidReplacementMapNewToOld = uuidReplacementMapNewToOld;
	}

	/**
	 * Static factory that only forwards to the protected constructor.
	 */
	public static FileCopyResultInfo build(MDFObject target, List<MDFObject> createdElements, Map<String, String> uuidReplacementMapNewToOld) {
		return new FileCopyResultInfo(target, createdElements, uuidReplacementMapNewToOld);
	}

	public MDFObject getTarget() {
		return _target;
	}

	public void setTarget(MDFObject newTarget) {
		this._target = newTarget;
	}

	public List<MDFObject> getCreatedElements() {
		return _createdElements;
	}

	public void setCreatedElements(List<MDFObject> newCreatedElements) {
		this._createdElements = newCreatedElements;
	}

	/**
	 * Keys are the new UUIDs, values the old ones they replaced.
	 */
	public Map<String, String> getUuidReplacementMapNewToOld() {
		return _uuidReplacementMapNewToOld;
	}

	public void setUuidReplacementMapNewToOld(Map<String, String> newUuidReplacementMapNewToOld) {
		this._uuidReplacementMapNewToOld = newUuidReplacementMapNewToOld;
	}

}
