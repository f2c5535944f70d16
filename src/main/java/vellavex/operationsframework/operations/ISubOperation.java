package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;

/**
 * Defines the API contract for operations which are used as a sub operation in a
 * composite.
 *
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface ISubOperation {

	/**
	 * This method is to be used on an {@link IUndoableOperation} to transport the specific collector and executionID
	 * to the operation.
	 * 
	 * @param collector
	 *            the instance which can collect all operations executed in a context
	 * @param id
	 *            the execution ID
	 */
	@KeepSecretFromPublishedApi
	void setActionCollectorsExecutionId(IMDFUndoActionsCollector collector, String id);
}
