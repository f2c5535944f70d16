package com.itiv.generalStore.utilities;

/**
 * The progress monitor the model repository layer takes for long-running work.
 */
public interface GProgressMonitor {

	/** @return whether the user asked to cancel the work */
	boolean isCanceled();
}
