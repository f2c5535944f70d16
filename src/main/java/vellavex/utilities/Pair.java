package vellavex.utilities;

/**
 * A mutable pair of two values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Pair<A, B> {

	/**
	 * Both values may be null and may change after creation; nothing here synchronizes access.
	 */
	private A _value1;
	private B _value2;

	/** Creates a pair of two {@code null} values. */
	public Pair() {
		this(null, null);
	}

	/**
	 * Creates a pair.
	 *
	 * @param value1 the first value
	 * @param value2 the second value
	 */
	public Pair(A value1, B value2) {
		_value1 = value1;
		_value2 = value2;
	}

	/** @return the first value */
	public A getValue1() {
		return _value1;
	}

	/** @return the second value */
	public B getValue2() {
		return _value2;
	}

	/** @param value1 the new first value */
	public void setValue1(A value1) {
		_value1 = value1;
	}

	/** @param value2 the new second value */
	public void setValue2(B value2) {
		_value2 = value2;
	}

	@Override
	public String toString() {
		// Null values print as "null", e.g. a pair of 1 and null prints "(1, null)".
		return "(" + _value1 + ", " + _value2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
