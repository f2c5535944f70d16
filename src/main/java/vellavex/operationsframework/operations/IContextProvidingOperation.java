package vellavex.operationsframework.operations;

/**
 * Interface to be implemented if an operation shall provide it's
 * context id
 */
public interface IContextProvidingOperation {

	/**
	 * @return the context id
	 */
	public String getContextId();
	
}
