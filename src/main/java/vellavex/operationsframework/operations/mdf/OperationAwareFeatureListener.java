/*
 * Gathers model feature events from one hooked outermost package and hands them to an
 * IFeatureEventProcessor when the operation history reports an operation on that package as done,
 * redone, undone or not ok. A GatheringEventListener on the package appends events to the buffer
 * of the history listener. The history listener ignores operations that do not touch the hooked
 * package, tracks nesting through ABOUT_TO_EXECUTE, and on each finishing event swaps the buffer
 * out and passes it on. After a failure, only the events caused by merging are passed on. hook and
 * unhook must be paired, and execHookedOutermost ties them to a closeable scope.
 */
package vellavex.operationsframework.operations.mdf;

import vellavex.log.Log;
import vellavex.operationsframework.OperationUtil;
import vellavex.operationsframework.OperationsFrameworkActivator;
import vellavex.utilities.ISafeAutoCloseable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.util.event.AbstractHookingMDFReadOnlySummarizableFeatureListener;

public final class OperationAwareFeatureListener implements IOperationAwareFeatureListener {
	
	private final IFeatureEventProcessor _processor;
	private final OperationHistoryListener _historyListener;
	private final GatheringEventListener _listener;
	/**
	 * Set by hook and cleared by unhook; history events are matched against it.
	 */
	private MDFOutermostPackage _outermost;
	
	public OperationAwareFeatureListener(IFeatureEventProcessor processor) {
		this._processor = processor;
		this._historyListener = new OperationHistoryListener();
		this._listener = new GatheringEventListener(_historyListener);
	}

	/**
	 * Event gathering starts before the history listener is added, and the processor is registered
	 * last.
	 */
	@Override
	public void hook(MDFOutermostPackage outermost) {
		this._listener.start(outermost);
		addHistoryListener();
		this._outermost = outermost;
		this._processor.register(outermost);
	}
	
	@Override
	public void unhook() {
		this._listener.stop();
		removeHistoryListener();
		this._outermost = null;
		this._processor.unregister();
	}


	/**
	 * The instance initializer hooks when the closeable is created and close unhooks, so this fits
	 * a try-with-resources block.
	 */
	public ISafeAutoCloseable execHookedOutermost(MDFOutermostPackage outermost) {
		return new ISafeAutoCloseable() {
			{
				OperationAwareFeatureListener.this.hook(outermost);
			}

			@Override
			public void close() {
				OperationAwareFeatureListener.this.unhook();
			}
		};

	}
	
	private void addHistoryListener() {
		IOperationHistory history = OperationsFrameworkActivator.getOperationHistory();
		history.addOperationHistoryListener(_historyListener);
	}
	
	private void removeHistoryListener() {
		IOperationHistory operationHistory = OperationsFrameworkActivator.getOperationHistory();
		operationHistory.removeOperationHistoryListener(_historyListener);
	}

	@Override
	public ISafeAutoCloseable collectAndExecuteAutoCloseable() {
		return this._processor.collectAndExecuteAutoCloseable();
	}	


	private final class OperationHistoryListener implements IOperationHistoryListener {

		/**
		 * Nesting depth of executing operations: raised on ABOUT_TO_EXECUTE, lowered when an
		 * operation finishes, never below zero.
		 */
		private int _counter = 0;
		/**
		 * Events gathered since the last finishing event; each finishing event flushes all of
		 * them, whatever the nesting depth.
		 */
		private List<MDFFeatureEvent> _events = new ArrayList<>();

		@Override
		public void historyNotification(OperationHistoryEvent event) {
			Collection<MDFOutermostPackage> repositories = OperationUtil.getRepositories(event.getOperation());
			if (!repositories.contains(_outermost)) {
				return;
			}
			handleEvent(event);
		}
		
		private void handleEvent(OperationHistoryEvent event) {

			if (OperationHistoryEvent.ABOUT_TO_EXECUTE == event.getEventType()) {
				_counter++;
			}

			if (OperationHistoryEvent.OPERATION_NOT_OK == event.getEventType()) {

				// A counter above 1 means the failing operation ran inside another executing one,
				// so a warning lists the label and class name of every operation involved.
				if (_counter > 1) {
					StringBuilder buf = new StringBuilder();
					OperationUtil.getAllOperations(event.getOperation()).forEach(o -> buf.append(o.getLabel() + " " + o.getClass().getSimpleName() + ", "));
					Log.warning("a Nested Operation is canceled {0}", buf.toString());
				}
				// Guarded like the branch below: a failed undo or redo has no ABOUT_TO_EXECUTE.
				if (_counter > 0) {
					_counter--;
				}
				// on failure only the changes caused by merging are passed on, the other gathered events are dropped
				List<MDFFeatureEvent> changesCausedByUpdate = extractChangesByUpdate();
				// Events not caused by merging are dropped here with the old buffer.
				_events = new ArrayList<>();
				_processor.processEvents(changesCausedByUpdate);

			} else if((OperationHistoryEvent.DONE == event.getEventType())
						|| (OperationHistoryEvent.REDONE == event.getEventType())
					|| (OperationHistoryEvent.UNDONE == event.getEventType())){

				if (_counter > 0) {
					_counter--;
				}
				
				// The buffer is replaced before processing, so events raised while processEvents
				// runs go into the new buffer.
				List<MDFFeatureEvent> eventsToProcess = _events;
				_events = new ArrayList<>();

				_processor.processEvents(eventsToProcess);
			}
		}

		private List<MDFFeatureEvent> extractChangesByUpdate() {
			return _events.stream().filter(e -> e.isCausedByMerging()).collect(Collectors.toList());
		}

		public void addFeatureEvents(List<MDFFeatureEvent> events) {
			_events.addAll(events);
		}

	}
	
	/**
	 * Bridges the model feature listener to the history listener by forwarding every batch of
	 * events into its buffer.
	 */
	private static final class GatheringEventListener extends AbstractHookingMDFReadOnlySummarizableFeatureListener {

		private final OperationHistoryListener _listener;

		public GatheringEventListener(OperationHistoryListener listener) {
			this._listener = listener;
		}

		@Override
		public void eventsOccured(List<MDFFeatureEvent> events) {
			_listener.addFeatureEvents(events);
		}
		
		public void start(MDFOutermostPackage outermost) {
			super.registerOn(outermost);
		}

		public void stop() {
			super.unregister();
		}
	}

	/**
	 * Receives each batch of gathered events; register and unregister are called from hook and
	 * unhook and by default do nothing.
	 */
	public interface IFeatureEventProcessor {
		
		void processEvents(List<MDFFeatureEvent> eventsToProcess);
		
		default ISafeAutoCloseable collectAndExecuteAutoCloseable() {
			return ISafeAutoCloseable.NOOP;
		};
		
		default void register(MDFOutermostPackage outermost) {
		}
		
		default void unregister() {

		}
	}
}
