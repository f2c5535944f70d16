/*
 * Holds save points taken on several undo-action collectors, and when closed, for example at the
 * end of a try-with-resources block, removes every save point that its collector still reports as
 * valid.
 */
package vellavex.operationsframework.operations;

import java.util.Map;
import java.util.Map.Entry;

import vellavex.operationsframework.mdf.IMDFUndoActionsCollector;
import vellavex.operationsframework.mdf.IMDFUndoActionsCollector.SavePoint;

public class ModelOperationSavePointsAutoCloseable implements AutoCloseable {

    private Map<IMDFUndoActionsCollector, SavePoint> _savePoints;

    public ModelOperationSavePointsAutoCloseable(Map<IMDFUndoActionsCollector, SavePoint> savePoints) {
        _savePoints = savePoints;
    }

    public Map<IMDFUndoActionsCollector, SavePoint> getSavePoints() {
        return _savePoints;
    }

    @Override
    public void close() {
        for (Entry<IMDFUndoActionsCollector, SavePoint> entry : _savePoints.entrySet()) {
            IMDFUndoActionsCollector collector = entry.getKey();
            SavePoint savePoint = entry.getValue();

            // Save points the collector no longer treats as valid are left alone, and a null map
            // passed to the constructor makes close throw here.
            if (collector.isSavePointValid(savePoint)) {
                collector.removeLastSavePoint(savePoint);
            }
        }
    }
}
