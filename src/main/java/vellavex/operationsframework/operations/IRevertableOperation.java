/*
 * Marks an operation whose reverted state can be queried, published for the automation interface
 * under a class-dependency change policy.
 */
package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

/**
 * Operation that can be reverted 
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface IRevertableOperation {
	/**
	 * The query itself stays out of the published API.
	 */
	@KeepSecretFromPublishedApi
	boolean isReverted();
}
