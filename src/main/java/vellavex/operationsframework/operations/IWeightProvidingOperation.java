/*
 * Declares one integer weight query; no range is enforced here.
 */
package vellavex.operationsframework.operations;

public interface IWeightProvidingOperation {
	public int getWeight();
}
