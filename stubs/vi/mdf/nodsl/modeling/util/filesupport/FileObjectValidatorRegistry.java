/*
 * Stand-in for the application's FileObjectValidatorRegistry: gives the validator of file objects.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

/** Gives the validator of file objects. */
public final class FileObjectValidatorRegistry {

	private static final FileObjectValidator VALIDATOR = new FileObjectValidator();

	private FileObjectValidatorRegistry() {
	}

	/** @return the validator of file objects */
	public static FileObjectValidator getFileObjectValidator() {
		return VALIDATOR;
	}
}
