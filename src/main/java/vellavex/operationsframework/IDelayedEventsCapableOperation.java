package vellavex.operationsframework;

import org.eclipse.core.commands.operations.ICompositeOperation;

/**
 * Interface to steer the behavior of a composite operation in case of missing
 * modifiable states, flushing of feature events and operation history events,
 * which can be delayed.
 */
public interface IDelayedEventsCapableOperation extends 
		ICompositeOperation
{
	
	/**
	 * Each flag turns on delayed handling of missing modifiable states, of feature-event flushing,
	 * or of history events while the composite is open.
	 */
	boolean isMissingModifiableStatesDelayed();
	boolean isFlushFeatureEventsDelayed();
	boolean isDelayedOperationHistoryEvents();
}
