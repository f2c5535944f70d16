/*
 * Stand-in for the model framework's INeutralChangeDetectionService: the OSGi service that revokes model
 * changes which leave the model as it was.
 */
package ru.novosoft.mdf.impl;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vellavex.deltamodel.IDeltaModel;

/** Finds changes of an operation that cancel each other out and revokes them, so they need no locks. */
public interface INeutralChangeDetectionService {

	/**
	 * Revokes the neutral changes an operation made.
	 *
	 * @param result what the operation's ignore-checks scope recorded
	 * @param deltaModel the repository's record of unsaved changes, may be null
	 * @param repository the repository
	 * @param operationId the operation's id
	 * @param label the operation's label
	 */
	void revokeNeutralChanges(IIgnoreCheckInStatesAndLocksResult result, IDeltaModel deltaModel, MDFOutermostPackage repository,
			String operationId, String label);
}
