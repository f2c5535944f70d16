package vellavex.utilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the names of a class's {@code int} constants, e.g. to log an event type by name.
 */
public final class ConstantFinder {

	private ConstantFinder() {
	}

	/**
	 * Finds the public static final {@code int} fields of a class (inherited ones too) that match a
	 * value.
	 *
	 * @param type the class that declares the constants
	 * @param value the value
	 * @param flags whether the value is a combination of bit flags: then every non-zero constant
	 *            whose bits are all set in the value matches; otherwise only constants equal to the
	 *            value
	 * @return the names of the matching constants
	 */
	public static String[] findConstants(Class<?> type, int value, boolean flags) {
		List<String> names = new ArrayList<>();
		// getFields returns public fields, inherited ones included, in no particular order;
		// non-public constants are never found.
		for (Field field : type.getFields()) {
			int modifiers = field.getModifiers();
			if (field.getType() == int.class && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
				try {
					// The null receiver is allowed because only static fields reach this line.
					int constant = field.getInt(null);
					// Flag example: with A=1, B=2 and C=4, value 3 matches A and B. Zero is
					// excluded because it would match every value.
					if (flags ? constant != 0 && (value & constant) == constant : constant == value) {
						names.add(field.getName());
					}
				} catch (IllegalAccessException e) {
					// public fields are accessible; skip one that is not
				}
			}
		}
		return names.toArray(new String[0]);
	}
}
