package vellavex.operationsframework;

/**
 * Marker interface for operations which execute on models with a completing
 * strategy.
 */
public interface ICompletingModelOperation
{
	// no methods

}
