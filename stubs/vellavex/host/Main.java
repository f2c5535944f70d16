/*
 * Stand-in for the desktop application that loads this bundle: the start command. It boots the framework with
 * SCR and the bundle, registers the application's services, opens a model repository and runs a short example
 * through the operation history, then stops the framework.
 */
package vellavex.host;

import java.nio.file.Path;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.launch.Framework;

import ru.novosoft.mdf.ext.MDFObject;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.operationsframework.operations.AbstractModelOperation;
import vellavex.utilities.ConstantFinder;
import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * Start command: {@code java -cp target/classes:DEPS vellavex.host.Main}.
 */
public final class Main {

	private static final String NAME = "name"; //$NON-NLS-1$

	private Main() {
	}

	/**
	 * Runs the example.
	 *
	 * @param args optional storage folder of the framework
	 * @throws Exception when the framework does not start
	 */
	public static void main(String[] args) throws Exception {
		Framework framework = OneSpace.start(Path.of(args.length > 0 ? args[0] : "target/osgi-run")); //$NON-NLS-1$
		try {
			HostServices.register(framework.getBundleContext());
			IOperationHistory history = OneSpace.await(OperationsFrameworkActivator::getOperationHistory);
			System.out.println("history: " + history.getClass().getSimpleName()); //$NON-NLS-1$
			MDFRepository repository = new MDFRepository("example"); //$NON-NLS-1$
			MDFObject block = repository.createObject(MDFObject.class, null, null, null);
			block.refSetValue(NAME, "Engine"); //$NON-NLS-1$
			HostServices.attachUndoContext(repository);
			IUndoContext context = repository.getUndoManager();
			IOperationHistoryListener listener = event -> System.out.println("  event: " + eventName(event.getEventType()) //$NON-NLS-1$
					+ " " + event.getOperation().getLabel()); //$NON-NLS-1$
			history.addOperationHistoryListener(listener);
			AbstractModelOperation rename = new AbstractModelOperation("Rename block") { //$NON-NLS-1$
				@Override
				public IStatus exec(IProgressMonitor monitor, IAdaptable info) {
					block.refSetValue(NAME, "Gearbox"); //$NON-NLS-1$
					return Status.OK_STATUS;
				}
			};
			rename.addContext(repository);
			System.out.println("name: " + block.refGetValue(NAME)); //$NON-NLS-1$
			System.out.println("execute: " + history.execute(rename, null, null).getMessage()); //$NON-NLS-1$
			System.out.println("name: " + block.refGetValue(NAME)); //$NON-NLS-1$
			System.out.println("undo: " + history.undo(context, null, null).getMessage()); //$NON-NLS-1$
			System.out.println("name: " + block.refGetValue(NAME)); //$NON-NLS-1$
			System.out.println("redo: " + history.redo(context, null, null).getMessage()); //$NON-NLS-1$
			System.out.println("name: " + block.refGetValue(NAME)); //$NON-NLS-1$
			history.undo(context, null, null);
			IStatus nothing = history.undo(context, null, null);
			System.out.println("undo with nothing left to undo: " + nothing.getMessage() + " (code " + nothing.getCode() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			history.removeOperationHistoryListener(listener);
		} finally {
			OneSpace.stop(framework);
		}
	}

	private static String eventName(int type) {
		return String.join("|", ConstantFinder.findConstants(OperationHistoryEvent.class, type, false)); //$NON-NLS-1$
	}
}
