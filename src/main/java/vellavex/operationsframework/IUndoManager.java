/*
 * Declares the undo manager of a model context for the automation interface. It exposes the
 * Eclipse undo context for model changes and the context id, and it gives access to the MDF
 * undo-actions collector. Further helpers run a runnable or callable without undo logging.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import vellavex.utilities.concurrent.ICallable;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;
import com.vector.annotations.publishedapi.PublishedMethod;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;

import vi.status.nodsl.base.IResultStatus;

@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface IUndoManager {

	/**
	 * @return context id
	 */
	@KeepSecretFromPublishedApi
	public abstract String getContextId();

	/**
	 * This is the only member marked as a published method; every other member is kept secret from
	 * the published API.
	 */
	@PublishedMethod
	public abstract IUndoContext getModelChangeContext();

	@KeepSecretFromPublishedApi
	public abstract IMDFUndoActionsCollector getUndoActionsCollector();

	@KeepSecretFromPublishedApi
	public abstract IStatus runForDiagramSynchronization(Runnable runnable);

	@KeepSecretFromPublishedApi
	public abstract IStatus runUnlogged(Runnable runnable);

	/**
	 * The callable's result comes back in an IResultStatus, and the callable's own exception type
	 * is rethrown.
	 */
	@KeepSecretFromPublishedApi
	public abstract <T_Result, T_Exception extends Exception> IResultStatus<T_Result> runUnlogged(ICallable<T_Result, T_Exception> callable) throws T_Exception;

	/**
	 * Run task without undo log and with auto lock.
	 */
	@KeepSecretFromPublishedApi
	public abstract IStatus runUnloggedWithAutoLock(Runnable runnable);

}
