package vellavex.operationsframework;

import vellavex.operationsframework.operations.Messages;
import vellavex.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * Tracks, per original operation, the repositories its extended form holds, so a new operation on
 * one of them is refused meanwhile.
 */
public class RepositoryInfo {

	/**
	 * Keyed by the original operation, never the extended one.
	 */
	private Map<IUndoableOperation, Collection<MDFOutermostPackage>> _allCurrentlyActiveRepositories;
	private Map<IUndoableOperation, IUndoableOperation> _originalToExtendedOperation;

	public RepositoryInfo() {
		_allCurrentlyActiveRepositories = new HashMap<>();
		_originalToExtendedOperation = new HashMap<>();
	}

	/**
	 * Synchronized with the add and remove methods so the check sees a consistent map.
	 */
	public synchronized void checkForInvalidCall(IUndoableOperation originalOperation) throws ExecutionException {
		// if this is a framework operation [the operation should be executed IN THE
		// BUILDER] then we wont do this
		if (originalOperation instanceof ICompletingModelOperation) {
			return;
		}

		// if the operation is a cancel operation with the cancel on finished option
		// set, it is also allowed
		if (originalOperation instanceof ICancelOperation) {
			if (((ICancelOperation) originalOperation).isCancelOnFinished()) {
				return;
			}
		}

		Collection<MDFOutermostPackage> allRepositories = OperationUtil.getRepositories(originalOperation);
		for (MDFOutermostPackage repositoryToAccess : allRepositories) {
			Iterator<Map.Entry<IUndoableOperation, Collection<MDFOutermostPackage>>> i = _allCurrentlyActiveRepositories
					.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<IUndoableOperation, Collection<MDFOutermostPackage>> entry = i.next();
				Collection<MDFOutermostPackage> allCurrentlyActiveRepositories = entry.getValue();
				// Any overlap on a single repository is enough to refuse the call.
				if (allCurrentlyActiveRepositories.contains(repositoryToAccess)) {
					String contextID = MDFContextUtil.getContextID(repositoryToAccess);
					Log.warning(
							"Cannot open an operation while one is in finishing mode (getting locks). Locked context: {0},  Operation to start: {1}, Operation running: {2}",
							new Object[] { contextID, originalOperation.getLabel(), entry.getKey().getLabel() });
					Log.dumpThreads();

					throw new ExecutionException(Messages.getString("RepositoryInfo.invalidAction")); //$NON-NLS-1$
				}
			}
		}
	}

	public synchronized void removeRepositories(IUndoableOperation operation) {
		// remove all repos for this operation
		_allCurrentlyActiveRepositories.remove(operation);
		// Must be the original operation, since both maps use it as key.
		_originalToExtendedOperation.remove(operation);
	}

	public synchronized void addRepositories(IUndoableOperation operation) {
		IUndoableOperation originalOperation = null;
		// Linear search by identity of the extended operation, the value side of the mapping.
		for (Map.Entry<IUndoableOperation, IUndoableOperation> entry : _originalToExtendedOperation.entrySet()) {
			if (entry.getValue() == operation) {
				originalOperation = entry.getKey();
				break;
			}
		}
		if (originalOperation == null) {
			// the operation will be added to the lists when the operation is executed and
			// extended or undo or redo is executed
			return;
		}

		// Repositories are read from the extended operation, which may carry more contexts than
		// the original.
		Collection<MDFOutermostPackage> allRepositories = OperationUtil.getRepositories(operation);
		_allCurrentlyActiveRepositories.put(originalOperation, allRepositories);
	}

	public synchronized void addMappingOriginalToExtendedOperation(IUndoableOperation originalOperation,
			IUndoableOperation extendedOperation) {
		_originalToExtendedOperation.put(originalOperation, extendedOperation);
	}

}
