package com.itiv.generalStore.utilities;

/**
 * A {@link GProgressMonitor} for work that nobody watches: it is never canceled.
 */
public class GNullProgressMonitor implements GProgressMonitor {

	@Override
	public boolean isCanceled() {
		// No caller can cancel, so long work always runs to its end.
		return false;
	}
}
