package vellavex.operationsframework;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicClassMembers;

/**
 * Both annotations keep the enum's name and public members from being renamed.
 */
@Keep
@KeepPublicClassMembers
public enum OperationHistoryState {

    /**
     * Indicates that we are currently in an undo operation.
     */
    UNDOING,

    /**
     * Indicates that we are currently in an undo operation which has been started out of the
     * timeline. An out of timeline undo can happen when the repository context has changed and you
     * try to undo an operation that is not the last operation of the current undo context
     */
    UNDOING_OUT_OF_TIMELINE,

    /**
     * Indicates that we are currently in a redo operation.
     */
    REDOING,

    /**
     * Indicates that we are currently in an execute operation.
     */
    EXECUTING,

    /**
     * Indicates that we are currently idle.
     */
    IDLE;

}
