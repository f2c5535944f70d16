/*
 * Stand-in for the model framework's IOperationService: the service that tells whether an operation runs on a repository.
 */
package ru.novosoft.mdf.ext;

/** Tells the model layer whether an operation is running (an OSGi service). */
public interface IOperationService {

	/** @return whether an operation touching the repository is running */
	boolean isOperationRunning(MDFOutermostPackage outermostPackage);
}
