package vellavex.operationsframework;

import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.IMDFModelAccess;
import vellavex.utilities.ISafeAutoCloseable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;

/**
 * Internal class to add delta info to the supplied measuring point on
 * {@link #close()}. This class is used by {@link ExtendableOperationHistory} to
 * add information related to delta changes or unsaved model changes to the
 * supplied {@link MonitoringSamplingPointAutoClosable}. This includes:
 * <ul>
 * <li>actual delta-element count before execution</li>
 * <li>difference delta-element count before and after execution</li>
 * <li>names of the affected models</li>
 * </ul>
 * The first execution of a open-composite operation and all recursion calls
 * are ignored.
 */
class AddDeltaInfoToSamplingPoint implements ISafeAutoCloseable
{
    private final ExtendableOperationHistory.ExecutionKnowledge _executionKnowledge;
    private final int _deltaSizeBefore;
    private final MonitoringSamplingPointAutoClosable _measuringPoint;
    private Collection<MDFOutermostPackage> _outermostPackages;

    protected AddDeltaInfoToSamplingPoint(MonitoringSamplingPointAutoClosable measuringPoint,
            ExtendableOperationHistory.ExecutionKnowledge executionKnowledge, IUndoableOperation operation)
    {
        _executionKnowledge = executionKnowledge;
        // The set of repositories is fixed here and reused on close, so packages added by the
        // operation itself are not counted.
        _outermostPackages = OperationUtil.getRepositories(operation);
        _measuringPoint = measuringPoint;
        // Taken in the constructor, before the operation runs, so close() can subtract it from the
        // count taken afterwards.
        _deltaSizeBefore = getDeltaSize();
    }

    private int getDeltaSize()
    {
        int size = 0;
        // Repositories without a delta model add nothing, so an empty collection yields zero.
        for (MDFOutermostPackage outermost : _outermostPackages)
        {
            IDeltaModel deltaModel = outermost.getDB().getDeltaModel();
            if (deltaModel != null)
                size += deltaModel.getSize();
        }
        return size;
    }

    private void addDeltaSizeInfosToMeasuringPoint(int deltaSizeAfter)
    {
        _measuringPoint.setExtraValue("Delta Elements (before operation)", _deltaSizeBefore); //$NON-NLS-1$
        // Example: 10 delta elements before and 13 after gives 3; a result of 0 is not recorded,
        // and a negative value is recorded when elements were removed.
        int deltaSizeDifference = deltaSizeAfter - _deltaSizeBefore;
        if (deltaSizeDifference != 0)
            _measuringPoint.setExtraValue("New Delta Elements", deltaSizeDifference); //$NON-NLS-1$
    }

    private void addModelInfosToMeasuringPoint()
    {
        List<String> modelNames = new ArrayList<>(_outermostPackages.size());
        for (MDFOutermostPackage outermostPackage : _outermostPackages)
        {
            IMDFModelAccess<?, ?> db = outermostPackage.getDB();
            // Packages without a database, login info or a non-empty data store name are left out,
            // so the list may be empty but is always set.
            if (db != null && db.getLoginInfo() != null)
            {
                String dataStoreName = db.getLoginInfo().getDataStoreName();
                if (dataStoreName != null && !dataStoreName.isEmpty())
                    modelNames.add(dataStoreName);
            }
        }
        _measuringPoint.setExtraValue("operation.modelNames", modelNames); //$NON-NLS-1$
    }

    @Override
    public void close()
    {
        // Only the outermost, non-recursive execution records values, so nested calls don't
        // overwrite the measurement.
        if (!_executionKnowledge.isOpenCompositeNonRecursive() && !_executionKnowledge.isRecursive())
        {
            final int deltaSizeAfter = getDeltaSize();
            addDeltaSizeInfosToMeasuringPoint(deltaSizeAfter);
            addModelInfosToMeasuringPoint();
        }
    }
}
