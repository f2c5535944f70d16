package vellavex.operationsframework.operations;

import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;

import java.util.Map;
import java.util.Set;

/* An interaction result which additionally holds required ModifiableState properties.
 */
public interface IInteractionResultWithModifiableStates extends IInteractionResult {
	/**
	 * Merges required modifiable states into the internal required modifiable states of the result.
	 *  
	 * @param requiredModifiableStates
	 */
	public void mergeRequiredModifiableStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>requiredModifiableStates);
}
