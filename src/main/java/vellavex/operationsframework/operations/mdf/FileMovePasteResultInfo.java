/*
 * Holds the result of a move paste: the target, the model objects to move and a map from model
 * files to file system files. The fields have no setters, but the list and map are stored and
 * returned as passed.
 */
package vellavex.operationsframework.operations.mdf;

import java.io.File;
import java.util.List;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

public class FileMovePasteResultInfo {

	private MDFObject _target;
	private List<MDFObject> _toMove;
	private Map<MDFFile, File> _filesToMove;

	public FileMovePasteResultInfo(MDFObject target, List<MDFObject> toMove, Map<MDFFile, File> filesToMove) {
		this._target = target;
		this._toMove = toMove;
		this._filesToMove = filesToMove;

	}

	/**
	 * The possible paste container becomes the target that getTarget returns.
	 */
	public static FileMovePasteResultInfo build(MDFObject possiblePasteContainer, List<MDFObject> toMove, Map<MDFFile, File> filesToMove) {
		return new FileMovePasteResultInfo(possiblePasteContainer, toMove, filesToMove);
	}

	public Map<MDFFile, File> getFilesToMove() {
		return _filesToMove;
	}

	public List<MDFObject> getElementsToMove() {
		return _toMove;
	}

	public MDFObject getTarget() {
		return _target;
	}

}
