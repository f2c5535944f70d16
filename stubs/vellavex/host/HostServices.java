/*
 * Stand-in for the desktop application that loads this bundle: the services it registers for the operations
 * framework, each in its plainest working form, and the model repositories it opens with their undo contexts.
 */
package vellavex.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.undo.IWorkbenchRestarter;
import ru.novosoft.mdf.impl.INeutralChangeDetectionService;
import vellavex.log.IBugReportLogManager;
import vellavex.log.Log;
import vellavex.log.handler.IErrorHandler;
import vellavex.log.handler.IThrowableProcessor;
import vellavex.operationsframework.IInteractableOperationExecutor;
import vellavex.operationsframework.IOperationAuthorityProvider;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.operationsframework.IUndoContextProvider;
import vellavex.operationsframework.mdf.MDFUndoActionsCollector;
import vellavex.operationsframework.mdf.TimeSliceSensitiveMDFUndoActionsCollector;
import vellavex.operationsframework.operations.IDNDOperation;
import vellavex.operationsframework.operations.IInteractable;
import vi.mdf.nodsl.modeling.internal.MDFRepository;
import vi.mdf.nodsl.modeling.util.modification.AdditionalModificationStateHandler;
import vi.mdf.nodsl.modeling.util.modification.IAdditionalModificationStateHandler;

/**
 * Registers the host application's services and keeps the repositories it opened.
 */
public final class HostServices {

	/** System property naming the folder that bug reports are written to (default target/bug-reports). */
	public static final String BUG_REPORT_FOLDER = "vellavex.host.bugReportFolder"; //$NON-NLS-1$

	/** The undo contexts of the opened repositories, by context id. */
	static final Map<String, IUndoContext> UNDO_CONTEXTS = new ConcurrentHashMap<>();

	private HostServices() {
	}

	/**
	 * Opens a local model repository with its undo context, built the way the application builds it.
	 *
	 * @param contextId the repository's context id
	 * @return the repository; its undo manager is the undo context
	 */
	public static MDFRepository openRepository(String contextId) {
		return attachUndoContext(new MDFRepository(contextId));
	}

	/**
	 * Attaches a new undo-actions collector to a repository and makes it known to the undo-context provider.
	 *
	 * @param repository the repository
	 * @return the repository
	 */
	public static MDFRepository attachUndoContext(MDFRepository repository) {
		TimeSliceSensitiveMDFUndoActionsCollector collector = TimeSliceSensitiveMDFUndoActionsCollector.buildUndoActionsCollector();
		collector.setRepository(repository);
		UNDO_CONTEXTS.put(collector.getContextId(), collector);
		return repository;
	}

	/**
	 * Registers the services that the application hands in.
	 *
	 * @param context the context to register them with
	 * @return their registrations
	 */
	public static List<ServiceRegistration<?>> register(BundleContext context) {
		List<ServiceRegistration<?>> registrations = new ArrayList<>();
		registrations.add(context.registerService(IThrowableProcessor.class, new ThrowableProcessor(), null));
		registrations.add(context.registerService(IOperationAuthorityProvider.class, new AuthorityProvider(), null));
		registrations.add(context.registerService(IErrorHandler.class, Log.getErrorHandler(), null));
		registrations.add(context.registerService(IBugReportLogManager.class, new BugReportLogManager(), null));
		registrations.add(context.registerService(IInteractableOperationExecutor.class,
				IInteractable::interact, null));
		registrations.add(context.registerService(IUndoContextProvider.class, new UndoContextProvider(), null));
		registrations.add(context.registerService(IAdditionalModificationStateHandler.class, new AdditionalModificationStateHandler(), null));
		registrations.add(context.registerService(IWorkbenchRestarter.class, new WorkbenchRestarter(), null));
		// The application's detection compares changes with the model stored on the server, which this stand-in
		// has not: it finds no neutral change, so nothing is revoked.
		registrations.add(context.registerService(INeutralChangeDetectionService.class,
				(result, deltaModel, repository, operationId, label) -> {
					// no neutral change found
				}, null));
		return registrations;
	}

	/** Logs what fails in operations; only errors of the virtual machine are rethrown. */
	static final class ThrowableProcessor implements IThrowableProcessor {

		@Override
		public boolean handleThrowable(Throwable throwable) {
			Log.logException("Operation failed", throwable); //$NON-NLS-1$
			return throwable instanceof VirtualMachineError;
		}

		@Override
		public boolean handleStatus(IStatus status) {
			return true;
		}
	}

	/** The application's rights service: the user of this stand-in may run every operation. */
	static final class AuthorityProvider implements IOperationAuthorityProvider {

		@Override
		public boolean hasAuthentication(IUndoableOperation operation) {
			return true;
		}

		@Override
		public boolean hasAuthentication(IDNDOperation operation) {
			return true;
		}
	}

	/** Writes the log's collected exceptions, errors and warnings into a report file. */
	static final class BugReportLogManager implements IBugReportLogManager {

		@Override
		public void createBugReport(String lastOperation) {
			IErrorHandler handler = Log.getErrorHandler();
			List<String> lines = new ArrayList<>();
			lines.add("Bug report after operation " + lastOperation); //$NON-NLS-1$
			lines.addAll(handler.getExceptionLog());
			lines.addAll(handler.getErrorLog());
			lines.addAll(handler.getWarningLog());
			Path folder = Path.of(System.getProperty(BUG_REPORT_FOLDER, "target/bug-reports")); //$NON-NLS-1$
			try {
				Files.createDirectories(folder);
				Files.write(folder.resolve("bugreport-" + System.nanoTime() + ".txt"), lines); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				Log.logException("Bug report not written", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Reloads repositories after a failed undo or redo: the reloaded model starts a new history and a fresh
	 * undo state, so the undo and redo history of their undo contexts is dropped and their collectors are reset
	 * and attached to them again.
	 */
	static final class WorkbenchRestarter implements IWorkbenchRestarter {

		@Override
		public void restart(Collection<? extends MDFOutermostPackage> repositories) {
			IOperationHistory history = OperationsFrameworkActivator.getOperationHistory();
			for (MDFOutermostPackage repository : repositories) {
				Log.warning("Reloading the model of " + repository); //$NON-NLS-1$
				MDFUndoActionsCollector collector = (MDFUndoActionsCollector) repository.getUndoManager();
				history.dispose(collector, true, true, true);
				collector.reset();
				collector.setRepository(repository);
			}
		}
	}

	/** Context ids to the undo contexts of the opened repositories; the primary one is chosen by id. */
	static final class UndoContextProvider implements IUndoContextProvider {

		private volatile String _primaryContextId;

		@Override
		public IUndoContext getUndoContext(String contextId) {
			return contextId == null ? null : UNDO_CONTEXTS.get(contextId);
		}

		@Override
		public IUndoContext getPrimaryUndoContext() {
			return getUndoContext(_primaryContextId);
		}

		@Override
		public void setPrimaryContextId(String id) {
			_primaryContextId = id;
		}
	}
}
