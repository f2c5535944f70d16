/*
 * An undoable model action whose undo does nothing. Its redo asks the extendable operation history
 * to revoke neutral changes of the stored operation in the stored package.
 */
package vellavex.operationsframework;

import vellavex.utilities.ISafeAutoCloseable;

import lombok.SneakyThrows;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

final class RevokeNeutralChangesUndoAction extends AbstractModelChangingMDFUndoableAction {
	private final ExtendableOperationHistory _operationHistory;
	private final IUndoableOperation _operation;
	private final IInternalMDFOutermostPackage _outermostPackage;

	RevokeNeutralChangesUndoAction(ExtendableOperationHistory operationHistory, IUndoableOperation operation,
			IInternalMDFOutermostPackage outermostPackage) {
		super(outermostPackage);

		_operationHistory = operationHistory;
		_operation = operation;
		_outermostPackage = outermostPackage;
	}

	/**
	 * Does nothing; neutral changes are not revoked on undo.
	 */
	@Override
	public void undo() {
	}

	@Override
	@SneakyThrows
	public void redoWithFlags() {
		// The package's undo manager is assumed to be an IMDFUndoActionsCollector.
		IMDFUndoActionsCollector undoManager = (IMDFUndoActionsCollector) _outermostPackage.getUndoManager();
		// The execution policy for this undo manager and operation is entered first, and then
		// check-in state and lock checks are switched off. Both are closed in reverse order once
		// revokeNeutralChanges returns or throws. SneakyThrows lets checked exceptions pass
		// without being declared.
		try (ISafeAutoCloseable executionPolicy = _operationHistory.execWithExecutionPolicy(undoManager, _operation)) {
			try (IExecutionWithIgnoreCheckInStatesAndLocks ignoreCheckinStateAndLocks = _outermostPackage
					.execWithIgnoreCheckInStatesAndLocks(true)) {
				_operationHistory.revokeNeutralChanges(_operation, _outermostPackage, ignoreCheckinStateAndLocks);
			}
		}
	}

	/**
	 * Returns the same package that was handed to the superclass constructor.
	 */
	@Override
	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}
}
