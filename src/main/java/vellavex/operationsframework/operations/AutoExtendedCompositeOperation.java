/*
 * Composite operation whose id can be fixed at construction. getId returns the given operation id
 * and falls back to the inherited id only when null was passed.
 */
package vellavex.operationsframework.operations;

public final class AutoExtendedCompositeOperation extends CompositeOperation
        implements IAutoExtendedCompositeOperation
{

    public static final String uniqueAuthenticationId = "a30ec5713340e9af6c14";
    private String _operationId;

    public AutoExtendedCompositeOperation(String label, String operationId)
    {
        super(label);
        _operationId = operationId;
    }

    @Override
    public String getId()
    {
        return _operationId != null ? _operationId : super.getId();
    }

}
