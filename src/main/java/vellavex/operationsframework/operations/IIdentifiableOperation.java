package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

/**
 * Special interface defining the contract for operations which should have a 
 * generic identifyable id.
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface IIdentifiableOperation {

	/**
	 * @return the id which is used to identify an {@link IUndoableOperation}.
	 */
	@KeepSecretFromPublishedApi
	String getId();
	
}
