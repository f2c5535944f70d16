/*
 * Base for interaction results that wrap another result and return it unchanged from
 * getInnerResult.
 */
package vellavex.operationsframework.operations;

public abstract class AbstractMultiInteractionResult implements
		IInteractionResult {

	private final IInteractionResult _innerResult;

	public AbstractMultiInteractionResult(IInteractionResult innerResult) {
		_innerResult = innerResult;
	}

	public IInteractionResult getInnerResult() {
		return _innerResult;
	}

}
