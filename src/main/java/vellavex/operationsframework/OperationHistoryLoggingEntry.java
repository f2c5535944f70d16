/*
 * Records one step of the operation history as text for logging. At construction it captures the
 * time, the step type, the operation name and hash, the contexts as a string, recursion depths per
 * context, and operation counts per repository re-keyed by readable context id. toString then
 * joins these into one line.
 */
package vellavex.operationsframework;

import vellavex.log.Log;
import vellavex.log.time.GTimeSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

public class OperationHistoryLoggingEntry {

    /**
     * Type of the entry
     */
    public static enum EntryType {
        EXECUTE, UNDO, REDO, REVERT
    };

    /**
     * Taken when the entry is built, not when it is printed.
     */
    private String                  _timeStamp        = GTimeSupport.getGlobalTime();
    private String                  _operationName;
    private int                     _operationHashCode;
    private EntryType               _type;
    private String                  _contexts;
    /**
     * Kept as passed in, not copied, so later changes to the caller's map appear in toString.
     */
    private Map<IUndoContext, Integer> _contextRecursionDepth;
    private Map<String, Integer>    _outermostOperationCount;

    public OperationHistoryLoggingEntry(final String operationName, final int operationHashCode, final EntryType type,
                    final IUndoContext[] contexts, final Map<IUndoContext, Integer> contextRecursionDepth,
                    final Map<MDFOutermostPackage, Integer> outermostOperationCount) {

        super();
        _operationName = operationName;
        _operationHashCode = operationHashCode;
        _type = type;
        _contexts = Arrays.toString(contexts);
        _contextRecursionDepth = contextRecursionDepth;
        _outermostOperationCount = createReadableOutermostOperationCount(outermostOperationCount);
    }

    /**
     * Two repositories can share a context id, so a later duplicate gets the loop index appended
     * to its key; e.g. two packages both with id ctx1 give keys ctx1 (index 0) and ctx11 (index
     * 1). Map iteration order decides which one gets the suffix.
     */
    private Map<String, Integer> createReadableOutermostOperationCount(
                    final Map<MDFOutermostPackage, Integer> outermostOperationCount) {

        final Map<String, Integer> result = new HashMap<String, Integer>();
        int index = 0;

        for (final Map.Entry<MDFOutermostPackage, Integer> entry : outermostOperationCount.entrySet()) {
            final MDFOutermostPackage outermostPackage = entry.getKey();
            final Integer counter = entry.getValue();
            final String contextID = getContextIdSafely(outermostPackage);

            if (result.containsKey(contextID)) {
                result.put(contextID + index, counter);
            } else {
                result.put(contextID, counter);
            }
            index++;
        }
        return result;
    }

    /**
     * RuntimeExceptions from the lookup are caught and logged, giving notAccessible; a null id
     * becomes unknown, so the key is never null.
     */
    private String getContextIdSafely(final MDFOutermostPackage outermostPackage) {
        String contextID;
        try {
            contextID = MDFContextUtil.getContextID(outermostPackage);
            contextID = contextID == null ? "unknown" : contextID;
        } catch (final RuntimeException e) {
            Log.logException("", e, new Object[] {});
            contextID = "notAccessible";
        }
        return contextID;
    }

    @Override
    public String toString() {
        // Format is time, type, name:hash, contexts, then the recursion and operation count maps,
        // each after a label.
        final StringBuffer result = new StringBuffer(_timeStamp).append(": ");

        result.append(_type).append(" ");
        result.append(_operationName).append(":").append(_operationHashCode).append(" ");
        result.append(_contexts).append("; Recursion Count: ").append(_contextRecursionDepth);
        result.append("; Operation Count: ").append(_outermostOperationCount);

        return result.toString();
    }
}
