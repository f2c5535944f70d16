package vi.monitoring.nodsl.base.facade;

import java.util.LinkedHashMap;
import java.util.Map;

import vellavex.log.Log;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.pmon.DataSensitiveAttributes;
import vi.monitoring.nodsl.base.pmon.PmonConstants.SamplingPoint;

/**
 * The performance monitoring: measures the duration of sampling points and reports them through
 * {@link Log} at trace level. Values of {@link DataSensitiveAttributes} are reported masked.
 */
public final class Monitoring {

	private Monitoring() {
	}

	/**
	 * Starts measuring a sampling point.
	 *
	 * @param samplingPoint the sampling point
	 * @return the running measurement, to be closed when the measured work ends
	 */
	public static MonitoringSamplingPointAutoClosable measure(SamplingPoint samplingPoint) {
		return new Measurement(samplingPoint);
	}

	/** A running measurement that reports on its first close. */
	private static final class Measurement implements MonitoringSamplingPointAutoClosable {

		private final SamplingPoint _samplingPoint;
		/**
		 * Timing starts when measure() creates the measurement. nanoTime measures elapsed time and
		 * is not affected by wall-clock changes.
		 */
		private final long _start = System.nanoTime();
		/**
		 * Insertion order is kept in the report. Replacing a value keeps its original place.
		 */
		private final Map<String, Object> _extraValues = new LinkedHashMap<>();
		private boolean _closed;

		Measurement(SamplingPoint samplingPoint) {
			_samplingPoint = samplingPoint;
		}

		@Override
		public synchronized void setExtraValue(String name, Object value) {
			_extraValues.put(name, value);
		}

		@Override
		public synchronized void close() {
			if (_closed) {
				return;
			}
			// Set before reporting, so a second close returns early even if the report itself
			// throws.
			_closed = true;
			// Integer division truncates, e.g. 1_999_999 ns is reported as 1 ms.
			long durationMillis = (System.nanoTime() - _start) / 1_000_000;
			for (DataSensitiveAttributes attribute : DataSensitiveAttributes.values()) {
				// Masks only names that were set, so no entry is added. The map is changed in
				// place, and a null value stays null.
				_extraValues.computeIfPresent(attribute.getAttributeName(), (name, value) -> "***"); //$NON-NLS-1$
			}
			Log.trace("Sampling point {0}: {1} ms {2}", _samplingPoint, String.valueOf(durationMillis), _extraValues); //$NON-NLS-1$
		}
	}
}
