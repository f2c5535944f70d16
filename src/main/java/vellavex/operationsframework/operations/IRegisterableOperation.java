package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

/**
 * Extension to be implemented on operations which can participate 
 * in undo-/redo-stack collecting call-backs like e.g. {@link ICollectingCompositeOperation}s.
 * 
 *
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface IRegisterableOperation {

	/**
	 * <p>
	 * Defines the transaction UUID which has to be added to the transactions after execution happened.
	 * </p>
	 * 
	 * @param transactionUUIDToRegister
	 *            the id for which transactions shall be registered after they have been executed
	 */
	@KeepSecretFromPublishedApi
	void setTransactionUUIDToRegister(String transactionUUIDToRegister);
	
	/**
	 * <p>
	 * Allows to get the UUID of the operation for which execution transaction IDs shall be registered.
	 * </p>
	 * 
	 * @return Returns the UUID of the operation for which execution transaction IDs shall be registered.
	 */
	@KeepSecretFromPublishedApi
	String getRegisteredTransactionUUID();
	
}
