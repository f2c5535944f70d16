package vi.monitoring.nodsl.base;

/**
 * A running performance measurement of a sampling point: it measures until it is closed and then
 * reports its duration with the extra values set on it.
 */
public interface MonitoringSamplingPointAutoClosable extends AutoCloseable {

	/**
	 * Adds a value to the report of the measurement; a later value of the same name replaces it.
	 *
	 * @param name the name of the value
	 * @param value the value
	 */
	void setExtraValue(String name, Object value);

	/** Ends the measurement and reports it; later calls do nothing. */
	@Override
	void close();
}
