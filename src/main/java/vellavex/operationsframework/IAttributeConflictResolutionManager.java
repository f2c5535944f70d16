/*
 * Single-method contract taking update attribute conflicts grouped by the affected model object.
 */
package vellavex.operationsframework;

import vellavex.mdf.deltamodel.IUpdateConflictResult;

import java.util.Collection;
import java.util.Map;

import ru.novosoft.mdf.ext.MDFObject;

public interface IAttributeConflictResolutionManager
{
	void postResolvableConflictsToInfoView(Map<MDFObject, Collection<IUpdateConflictResult.AttributeConflict>> conflicts);

}
