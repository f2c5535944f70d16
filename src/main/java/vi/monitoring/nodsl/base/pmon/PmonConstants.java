package vi.monitoring.nodsl.base.pmon;

/**
 * Constants of the performance monitoring.
 */
public final class PmonConstants {

	/**
	 * Only holds nested constants and is never instantiated.
	 */
	private PmonConstants() {
	}

	/** The places in the code whose duration is measured. */
	public enum SamplingPoint {
		/** The execution of an operation by the operation history. */
		OPERATION,
		/** The enablement check of an operation. */
		OPERATION_ENABLEMENT,
		/** The execution of a model operation itself. */
		OPERATION_EXECUTION
	}
}
