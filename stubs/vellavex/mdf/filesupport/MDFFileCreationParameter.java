/*
 * Stand-in for the application's MDFFileCreationParameter: what a file object is created from.
 */
package vellavex.mdf.filesupport;

import java.io.File;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

/** The owner, type, local file and role of a file object to create. */
@SuppressWarnings("rawtypes")
public class MDFFileCreationParameter {

	private final MDFObject _owner;
	private final Class<? extends MDFClass> _metaClass;
	private final File _file;
	private final String _role;

	/**
	 * @param owner the owner of the new file object
	 * @param metaClass the class proxy interface of the file type
	 * @param file the local file
	 * @param role the owner's feature that is to list the file object, or {@code null} for none
	 */
	public MDFFileCreationParameter(MDFObject owner, Class<? extends MDFClass> metaClass, File file, String role) {
		_owner = owner;
		_metaClass = metaClass;
		_file = file;
		_role = role;
	}

	/** @return the owner of the new file object */
	public MDFObject getOwner() {
		return _owner;
	}

	/** @return the class proxy interface of the file type */
	public Class<? extends MDFClass> getMetaClass() {
		return _metaClass;
	}

	/** @return the local file */
	public File getFile() {
		return _file;
	}

	/** @return the owner's feature that is to list the file object, or {@code null} */
	public String getRole() {
		return _role;
	}
}
