/*
 * Copy result that also carries a map from model files to the file system files to copy; build
 * only forwards to the protected constructor.
 */
package vellavex.operationsframework.operations.mdf;

import java.io.File;
import java.util.List;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

public class FileCopyPasteResultInfo extends FileCopyResultInfo {

	private Map<MDFFile, File> _filesToCopy;

	protected FileCopyPasteResultInfo(MDFObject target, List<MDFObject> createdElements, Map<String, String> uuidReplacementMapNewToOld, Map<MDFFile, File> filesToCopy) {
		super(target, createdElements, uuidReplacementMapNewToOld);
		this._filesToCopy = filesToCopy;
	}

	/**
	 * The possible paste container becomes the target that getTarget returns.
	 */
	public static FileCopyPasteResultInfo build(MDFObject possiblePasteContainer, List<MDFObject> createdElements, Map<String, String> newToOldUuids,
			Map<MDFFile, File> filesToCopy) {
		return new FileCopyPasteResultInfo(possiblePasteContainer, createdElements, newToOldUuids, filesToCopy);
	}

	public Map<MDFFile, File> getFilesToCopy() {
		return _filesToCopy;
	}

}
