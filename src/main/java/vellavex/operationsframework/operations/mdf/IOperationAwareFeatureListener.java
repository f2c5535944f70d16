/*
 * Contract for a listener that is attached to an outermost package with hook and detached with
 * unhook. collectAndExecuteAutoCloseable returns the no-op closeable unless overridden.
 */
package vellavex.operationsframework.operations.mdf;

import vellavex.utilities.ISafeAutoCloseable;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public interface IOperationAwareFeatureListener {
	
	void unhook();
	
	void hook(MDFOutermostPackage outermost);

	default ISafeAutoCloseable collectAndExecuteAutoCloseable() {
		return ISafeAutoCloseable.NOOP;
	};

	/**
	 * Shared instance whose hook and unhook do nothing.
	 */
	public static NoOp NO_OP = new NoOp();

	public static class NoOp implements IOperationAwareFeatureListener {
		@Override
		public void unhook() {
		}

		@Override
		public void hook(MDFOutermostPackage outermost) {
		}

	}

}
