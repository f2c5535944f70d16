/*
 * Declares one boolean query that an implementing operation answers.
 */
package vellavex.operationsframework;

public interface IAutolockDefiningOperation {
	boolean isNoAutolockOperation();
}
