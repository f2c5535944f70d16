package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

/**
 * Defines that an operations willingly provides information about whether or not
 * user interaction is allowed when trying to lock or check-out data.
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface ILockDependentOperation {

	/**
	 * @return {@code true} when no user interaction should occur when trying to lock
	 */
	@KeepSecretFromPublishedApi
	boolean preventUserInteractionForLock();

	/**
	 * @return {@code true} when no user interaction should occur when trying to check-out
	 */
	@KeepSecretFromPublishedApi
	boolean preventUserInteractionForCheckOut();

	/**
	 * @param prevent whether to prevent user interaction on lock
	 */
	@KeepSecretFromPublishedApi
	void setPreventUserInteractionForLock(boolean prevent);

	/**
	 * @param prevent whether to prevent user interaction on check-out
	 */
	@KeepSecretFromPublishedApi
	void setPreventUserInteractionForCheckOut(boolean prevent);

}
