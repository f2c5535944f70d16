/*
 * Stand-in for the application's AbstractHookingMDFReadOnlySummarizableFeatureListener: a feature listener
 * that hooks itself on a repository.
 */
package vi.mdf.nodsl.modeling.util.event;

import java.util.List;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.internal.MDFRepository;

/**
 * Gets the feature events of the repository it is registered on, in batches as the repository's event policy
 * delivers them. It must not change the model while handling them (the repository refuses such changes).
 */
public abstract class AbstractHookingMDFReadOnlySummarizableFeatureListener {

	private MDFRepository _repository;

	/** Handles a batch of feature events. */
	public abstract void eventsOccured(List<MDFFeatureEvent> events);

	/** Registers this listener on the repository, leaving the one it was registered on before. */
	public void registerOn(MDFOutermostPackage outermostPackage) {
		unregister();
		_repository = (MDFRepository)outermostPackage;
		_repository.addFeatureListener(this);
	}

	/** Leaves the repository this listener is registered on, if any. */
	public void unregister() {
		if (_repository != null) {
			_repository.removeFeatureListener(this);
			_repository = null;
		}
	}
}
