/*
 * Unchecked exception that carries a caller-supplied message and no cause.
 */
package vellavex.operationsframework;

public class ContextNotDefinedRuntimeException extends RuntimeException
{

	private static final long serialVersionUID = -3707075477910973001L;

	public ContextNotDefinedRuntimeException(String msg)
    {
        super(msg);
    }


}
