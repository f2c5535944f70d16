package vi.status.nodsl.base;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that carries the result of the work it reports on.
 *
 * @param <T> the result type
 */
public interface IResultStatus<T> extends IStatus {

	/** @return the result, may be {@code null} */
	T getResult();
}
