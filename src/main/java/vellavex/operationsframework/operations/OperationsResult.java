/*
 * Collects pairs of operation and status in the order they are added. As an IAdaptable it answers
 * for itself first and otherwise defers to the original adaptable.
 */
package vellavex.operationsframework.operations;

import vellavex.utilities.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

public final class OperationsResult implements IAdaptable, IOperationResult {

	private List<Pair<IUndoableOperation, IStatus>> _operationsResult = new ArrayList<Pair<IUndoableOperation, IStatus>>();
	private IAdaptable _originalAdaptable;

	public OperationsResult(IAdaptable originalAdaptable) {
		_originalAdaptable = originalAdaptable;
	}

	public void addOperationResult(IUndoableOperation operation, IStatus result) {
		_operationsResult.add(new Pair<IUndoableOperation, IStatus>(operation, result));
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Example: getAdapter(IOperationResult.class) returns this object, while an unrelated type
		// goes to the original adaptable, or yields null when none was given.
		if (adapter.isInstance(this))
			return adapter.cast(this);
		if (_originalAdaptable != null) {
			return _originalAdaptable.getAdapter(adapter);
		}
		return null;
	}

	@Override
	public List<Pair<IUndoableOperation, IStatus>> getOperationsResult() {
		// A read-only view, so results can only be added through addOperationResult.
		return Collections.unmodifiableList(_operationsResult);
	}

}
