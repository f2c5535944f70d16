/*
 * Package-private boolean constants, each false; as static final compile-time constants their
 * values are inlined into readers, so changing one means rebuilding those readers.
 */
package vellavex.operationsframework;

public class ExtendableOperationHistoryDebugFlags
{
    static final boolean DEBUG_OPERATION_HISTORY_NOTIFICATION = false;
    static final boolean DEBUG_OPERATION_HISTORY_UNEXPECTED = false;
    static final boolean DEBUG_OPERATION_HISTORY_DISPOSE = false;
    static final boolean DEBUG_OPERATION_HISTORY_OPENOPERATION = false;
    static final boolean DEBUG_OPERATION_HISTORY_APPROVAL = false;
}
