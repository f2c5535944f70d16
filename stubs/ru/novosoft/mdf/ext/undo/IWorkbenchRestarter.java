/*
 * Stand-in for the model framework's IWorkbenchRestarter: the application service that reloads models.
 */
package ru.novosoft.mdf.ext.undo;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/** Reloads repositories whose model may be inconsistent (an OSGi service). */
public interface IWorkbenchRestarter {

	/** Reloads the given repositories. */
	void restart(Collection<? extends MDFOutermostPackage> outermostPackages);
}
