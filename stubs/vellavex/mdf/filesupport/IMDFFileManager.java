/*
 * Stand-in for the application's IMDFFileManager: creates file objects in a repository.
 */
package vellavex.mdf.filesupport;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;

import vi.status.nodsl.base.IResultStatus;

/** Creates file objects in a repository. */
public interface IMDFFileManager {

	/** Whether a file object is validated before it is created. */
	enum FileValidationLevel {
		/** No validation. */
		DISABLED,
		/** The file validator must accept the file. */
		ENABLED
	}

	/** @return a handle that sets the validation level until it is closed */
	MDFAutoCloseable execWithValidationLevel(FileValidationLevel level);

	/** @return a status carrying the created file object, or an error status */
	IResultStatus<MDFFile> createMDFFile(MDFFileCreationParameter parameter);
}
