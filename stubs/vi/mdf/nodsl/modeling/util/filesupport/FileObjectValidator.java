/*
 * Stand-in for the application's validator of file objects (the type FileObjectValidatorRegistry returns).
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

import vellavex.mdf.filesupport.IMDFFileManager;

import vi.mdf.nodsl.modeling.internal.MDFObjectImpl;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/** Checks file objects to create against the files an owner already has. A file object is named after its local file. */
public class FileObjectValidator {

	private static final String PLUGIN_ID = "vi.mdf.nodsl.modeling"; //$NON-NLS-1$

	/** @return the owner's file objects of the type */
	public Collection<MDFFile> getRelatedFiles(MDFObject owner, Class<? extends MDFFile> type, IMDFFileManager fileManager) {
		return ((MDFRepository)owner.mdfGetOutermostPackage()).getOwnedObjects(owner, type).stream()
				.map(MDFFile.class::cast).collect(Collectors.toList());
	}

	/**
	 * @param fileNames the paths of the local files
	 * @return OK, or an error if a name is empty or the owner would get two files of the type with the same name
	 */
	public IStatus canCreate(MDFObject owner, List<String> fileNames, Class<? extends MDFFile> type) {
		Set<Object> names = new HashSet<>();
		for (MDFFile file : getRelatedFiles(owner, type, null)) {
			names.add(file.refGetValue(MDFObjectImpl.NAME));
		}
		for (String fileName : fileNames) {
			String name = new File(fileName).getName();
			if (name.isBlank()) {
				return new Status(IStatus.ERROR, PLUGIN_ID, "A file name is empty."); //$NON-NLS-1$
			}
			if (!names.add(name)) {
				return new Status(IStatus.ERROR, PLUGIN_ID, "A file named " + name + " already exists."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return Status.OK_STATUS;
	}
}
