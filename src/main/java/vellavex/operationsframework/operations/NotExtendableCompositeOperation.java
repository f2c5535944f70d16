/*
 * A CompositeOperation that is also marked INotExtendableOperation, and it only passes the label
 * to the superclass.
 */
package vellavex.operationsframework.operations;

public class NotExtendableCompositeOperation extends CompositeOperation
                                             implements INotExtendableOperation {
    static public final String uniqueAuthenticationId = "a30ed5615d317191ff1d";

    public NotExtendableCompositeOperation(String label) {
        super(label);
    }
}
