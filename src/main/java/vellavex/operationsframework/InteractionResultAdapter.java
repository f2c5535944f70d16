/*
 * Wraps an optional adaptable so that a request for IInteractionResult yields the map of
 * interaction results per operation, while every other request is passed on to the wrapped
 * adaptable.
 */
package vellavex.operationsframework;

import vellavex.operationsframework.operations.IInteractionResult;

import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;

public class InteractionResultAdapter implements IAdaptable {

    private final Map<IUndoableOperation, IInteractionResult> _result;
    private final IAdaptable                                  _innerAdaptable;

    public InteractionResultAdapter(Map<IUndoableOperation, IInteractionResult> interactionResults,
                    IAdaptable innerAdaptable) {
        _result = interactionResults;
        _innerAdaptable = innerAdaptable;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(final Class clazz) {
        // The match hands back the whole map, not one IInteractionResult, so callers asking for
        // that class must treat the result as a Map.
        if (IInteractionResult.class == clazz) {
            return _result;
        } else if (_innerAdaptable != null) {
            return _innerAdaptable.getAdapter(clazz);
        } else {
            return null;
        }
    }

}
