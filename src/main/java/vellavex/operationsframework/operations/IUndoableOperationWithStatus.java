package vellavex.operationsframework.operations;

import com.vector.annotations.publishedapi.ChangePolicy;
import com.vector.annotations.publishedapi.DomainType;
import com.vector.annotations.publishedapi.KeepSecretFromPublishedApi;
import com.vector.annotations.publishedapi.PublishedApi;
import com.vector.annotations.publishedapi.PublishedApiDomain;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
@PublishedApiDomain(DomainType.AUTOMATION_IF)
public interface IUndoableOperationWithStatus extends IUndoableOperation {

    /**
     * @return the status that was returned by the call to {@link #canExecute()}
     */
    @KeepSecretFromPublishedApi
    IStatus canExecuteWithStatus();

    /**
     * @return the message to use if {@link #canExecute()} did not find anything that vetoes the execution
     */
    @KeepSecretFromPublishedApi
    String getDefaultMessageForCanExecute();

    /**
     * 
     * @return the status of the {@link #canRedo()} invocation
     */
    @KeepSecretFromPublishedApi
    IStatus canRedoWithStatus();

    /**
     * 
     * @return the status of the {@link #canUndo()} invocation
     */
    @KeepSecretFromPublishedApi
    IStatus canUndoWithStatus();

    /**
     * Adds the given outermost package as a further undo context of this operation.
     */
    @KeepSecretFromPublishedApi
    void addContext(MDFOutermostPackage undoContext);

    /**
     * 
     * @return true if the operation was undone by another operation
     */
    @KeepSecretFromPublishedApi
    boolean isUndone();

}
