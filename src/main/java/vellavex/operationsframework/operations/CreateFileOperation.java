package vellavex.operationsframework.operations;

import vellavex.mdf.filesupport.ICreateFilesOperation;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileCreationParameter;
import vellavex.utilities.status.ResultStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.filesupport.FileObjectValidatorRegistry;
import vi.status.nodsl.base.IResultStatus;

/**
 *
 * Creates files.  If {@link #getFileNames() names} of local file objects are added,
 * they are also copied to the database.<br>
 * <br>
 * The operation can be aborted if something is invalid
 * (e.g. an invalid name for a file or the model limitations).
 * <br>
 *
 */
public class CreateFileOperation extends AbstractCreateChildOperation implements ICreateFilesOperation {

	/**
	 * Auth.
	 */
	public static final String uniqueAuthenticationId = "a30b4911787eaae73220"; //$NON-NLS-1$

	private MDFObject _owner;
	private Class<? extends MDFFile> _type;
	private String[] _fileNames;
	private String _role;

	private IMDFFileManager _fileManager;

	private List<MDFFile> _createdFiles;

	/**
	 * @param owner the owner of the file to create.
	 * @param type the type of file to create
	 * @param fileNames the names of local files.  If names are provided, the local files are copied
	 * 								into the database as well
	 */
	public CreateFileOperation(MDFObject owner, Class<? extends MDFFile> type, String[] fileNames) {
		this(owner, type, null, fileNames);
	}

	/**
	 * @param owner the owner of the file to create.
	 * @param type the type of file to create
	 * @param role the role which should point from <code>owner</code> to the new file.
	 * If not given, no role will point to the created file.
     * @param fileNames the names of local files.  If names are provided, the local files are copied
     * 								into the database as well
	 */
	public CreateFileOperation(MDFObject owner, Class<? extends MDFFile> type, String role, String[] fileNames) {
		super(Messages.getString("CreateFileOperation.addFile"), owner, type); //$NON-NLS-1$

		_owner = owner;
		_type = type;
		// The array is copied so later changes to the caller's array do not alter the files
		// created; a null array throws here.
		_fileNames = Arrays.copyOf(fileNames, fileNames.length);
		_role = role;
		
		// The file manager is resolved once at construction; exec reports an error instead of
		// failing if it is null.
		_fileManager = _owner.mdfGetOutermostPackage().getFileManager();
	}

    /**
     * Gets the files that have been created during {@link #exec(IProgressMonitor, IAdaptable)}.
     * 
     * @return the created files, not <code>null</code>
     */
    public List<MDFFile> getCreatedFiles() {
        // Null until exec has finished without error, so reading results after a failed or
        // unexecuted run throws rather than returning an empty list.
        if (_createdFiles == null) {
            throw new IllegalStateException("operation was not successful"); //$NON-NLS-1$
        }
        return Collections.unmodifiableList(_createdFiles);
    }
    
	@Override
	public IStatus exec(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (_fileManager == null) {
			String errorMessage = Messages.getString("CreateFileOperation.error.message.create") + //$NON-NLS-1$
					Messages.getString("CreateFileOperation.error.message.noFileManager", IMDFFileManager.class); //$NON-NLS-1$
			return ResultStatus.createError(errorMessage);
		}
		
		// Progress is split 10 for validation, 10 for building parameters and 80 for creating the
		// files.
		SubMonitor subMonitor = SubMonitor.convert(monitor, Messages
				.getString("CreateFileOperation.addFile"), //$NON-NLS-1$
				100);

		List<File> filesToCreate = new ArrayList<File>();
		IStatus validateStatus = validate(filesToCreate, subMonitor.split(10));
		if (!validateStatus.isOK()) {
			return validateStatus;
		}

		List<MDFFile> created = new ArrayList<MDFFile>();
		
		// An empty name list yields no parameters, so the loop is skipped and an OK status with an
		// empty list is returned.
		Collection<MDFFileCreationParameter> creationParameters = createParameters(filesToCreate, subMonitor.split(10));
		try {
			// One unit per file, e.g. 4 files give 20 ticks each of the 80.
			SubMonitor loopMonitor = subMonitor.split(80).setWorkRemaining(creationParameters.size());
			for (MDFFileCreationParameter param : creationParameters) {			
				loopMonitor.split(1);
				// Validation is disabled only for the duration of each single creation and
				// restored when the closeable is closed, even on failure.
				try (MDFAutoCloseable dis = _fileManager.execWithValidationLevel(IMDFFileManager.FileValidationLevel.DISABLED)) {
					IResultStatus<MDFFile> result = _fileManager.createMDFFile(param);
					if (result.isOK()) {
						created.add(result.getResult());
					} else {
						// The first failure stops the loop; files created before it stay in the
						// model and are not recorded in _createdFiles.
						return result;
					}				
				}
			}
		} catch (Exception e) {
			return ResultStatus.createError(e);
		}

		// Set only after every file succeeded, which is what getCreatedFiles relies on.
		_createdFiles = created;
		return ResultStatus.createOK(created);
	}
	
	protected Set<MDFFile> getRelatedFiles() {
		return new HashSet<>(FileObjectValidatorRegistry.getFileObjectValidator()
				.getRelatedFiles(_owner, _type, _fileManager));
	}

	private IStatus validate(List<File> toCreate, IProgressMonitor monitor) {
		// With no names there is nothing for the validator to check.
		if (getFileNames().length == 0) {
			// empty files can always be created
			return Status.OK_STATUS;
		}
		
		IStatus status = FileObjectValidatorRegistry.getFileObjectValidator()
				.canCreate(_owner, Arrays.asList(getFileNames()), _type);
		if (!status.isOK()) {
			return status;
		}
		
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		SubMonitor loopMonitor = subMonitor.split(100).setWorkRemaining(
				getFileNames().length);		
		
		return validateFilesToCreate(toCreate, loopMonitor);
	}
	
	/**
	 * Adds one File per name in the order of getFileNames; overriders must fill toCreate and tick
	 * the monitor once per name.
	 */
	protected IStatus validateFilesToCreate(List<File> toCreate, SubMonitor loopMonitor) {
		for (String filePathAndName : getFileNames()) {
			loopMonitor.split(1);
			File file = new File(filePathAndName);
			toCreate.add(file);
		}

		return Status.OK_STATUS;
	}

	/**
	 * @param filesToCreate the files to create
	 * @param monitor the monitor
     * 
     * @return a list of parameters, one for each file to create
	 */
	private Collection<MDFFileCreationParameter> createParameters(List<File> filesToCreate, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		subMonitor.split(100).setWorkRemaining(filesToCreate.size());
		
		// The creation parameters take the meta class interface, so the Java type is mapped to its
		// MDF class first.
		MDFClass<? extends MDFFile> mdfClass = _owner.mdfGetOutermostPackage().getMetaObjectProxyFromInterface(_type);
		@SuppressWarnings("rawtypes")
		Class<? extends MDFClass> clazz = mdfClass.mdfGetInterfaceClass().asSubclass(MDFClass.class);
		return filesToCreate.stream().map(file -> new MDFFileCreationParameter(_owner, clazz, file, _role))
				.collect(Collectors.toList());
	}

	/**
	 * @return the names of the local files to create.  If these are provided, these files will be
	 * copied into the database
	 */
	public String[] getFileNames() {
		return _fileNames;
	}
}
