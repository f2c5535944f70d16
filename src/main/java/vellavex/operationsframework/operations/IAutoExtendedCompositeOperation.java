package vellavex.operationsframework.operations;

/**
 * <p>
 * Marker interface for composite operations which may be auto-extended.
 *
 */
public interface IAutoExtendedCompositeOperation extends ICompositeOperation {

}
