/*
 * Stand-in for the application's file manager: creates file objects in the in-memory repository.
 */
package vi.mdf.nodsl.modeling.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;

import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileCreationParameter;
import vellavex.utilities.status.ResultStatus;

import vi.mdf.nodsl.modeling.util.filesupport.FileObjectValidatorRegistry;
import vi.status.nodsl.base.IResultStatus;

/**
 * Creates file objects of an {@link MDFRepository} as recorded changes: a file object is named after its local
 * file and holds the file's content (feature {@link #CONTENT}) when the local file exists.
 */
class MDFFileManager implements IMDFFileManager {

	/** The feature holding a file object's content. */
	static final String CONTENT = "content"; //$NON-NLS-1$

	private final MDFRepository _repository;
	private FileValidationLevel _validationLevel = FileValidationLevel.ENABLED;

	MDFFileManager(MDFRepository repository) {
		_repository = repository;
	}

	@Override
	public MDFAutoCloseable execWithValidationLevel(FileValidationLevel level) {
		FileValidationLevel before = _validationLevel;
		_validationLevel = level;
		return () -> _validationLevel = before;
	}

	/** Validates the file unless validation is disabled, then creates the file object under its owner. */
	@Override
	public IResultStatus<MDFFile> createMDFFile(MDFFileCreationParameter parameter) {
		Class<? extends MDFFile> type = MDFRepository.getModelType(parameter.getMetaClass()).asSubclass(MDFFile.class);
		File file = parameter.getFile();
		if (_validationLevel != FileValidationLevel.DISABLED) {
			IStatus status = FileObjectValidatorRegistry.getFileObjectValidator().canCreate(parameter.getOwner(), List.of(file.getPath()), type);
			if (!status.isOK()) {
				return ResultStatus.createError(status.getMessage());
			}
		}
		Map<String, Object> values = new HashMap<>();
		values.put(MDFObjectImpl.NAME, file.getName());
		try {
			if (file.isFile()) {
				values.put(CONTENT, Files.readAllBytes(file.toPath()));
			}
		} catch (IOException e) {
			return ResultStatus.createError(e);
		}
		return ResultStatus.createOK((MDFFile)_repository.create(type, parameter.getOwner(), parameter.getRole(), null, values));
	}
}
