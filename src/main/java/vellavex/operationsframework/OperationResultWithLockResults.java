/*
 * Pairs an operation's status with a status per locked repository. The lock map starts empty and
 * is handed out directly by its getter, so callers fill it in place.
 */
package vellavex.operationsframework;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class OperationResultWithLockResults {

    private IStatus                                 _operationResult;
    private Map<MDFOutermostPackage, IStatus> _lockResults = new HashMap<MDFOutermostPackage, IStatus>();

    /**
     * True for ERROR itself and for CANCEL, whose severity is higher; a missing status yields
     * false.
     */
    public boolean isSevereThanError() {

        if (null == _operationResult) {
            return false;
        }
        if (_operationResult.getSeverity() >= IStatus.ERROR) {
            return true;
        }
        return false;
    }

    /**
     * True only for OK and INFO; a missing status yields false, so both checks can be false at
     * once.
     */
    public boolean isLessThanWarning() {

        if (null == _operationResult) {
            return false;
        }
        if (_operationResult.getSeverity() < IStatus.WARNING) {
            return true;
        }
        return false;
    }

    public IStatus getOperationResult() {
        return _operationResult;
    }

    public void setOperationResult(IStatus operationResult) {
        _operationResult = operationResult;
    }

    public Map<MDFOutermostPackage, IStatus> getLockResults() {
        return _lockResults;
    }

}
