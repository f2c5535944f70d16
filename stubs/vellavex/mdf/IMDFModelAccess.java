/*
 * Stand-in for the application's IMDFModelAccess: the database side of a model repository.
 */
package vellavex.mdf;

import com.itiv.generalStore.model.IContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.deltamodel.IConflictResult;

/**
 * The database a repository was opened on: its context, login and delta model.
 *
 * @param <C> the type of the repository's context
 * @param <L> the type of the login info
 */
public interface IMDFModelAccess<C extends IContext, L extends LoginInfo> {

	/** @return the record of unsaved changes, or {@code null} */
	IDeltaModel getDeltaModel();

	/** @return who opened the repository on which data store */
	L getLoginInfo();

	/** @return the context of the repository */
	C getContext();

	/** @return whether the database is being backed up or restored */
	boolean isInBackupOrRestore();

	/** @return what the database supports */
	DatabaseSupportKnowledge getDatabaseSupportKnowledge();

	/**
	 * Brings the model up to date with the server after an operation met a conflict.
	 *
	 * @return the status of the operation after the update
	 */
	IStatus performPostOperationUpdateAfterConflict(IConflictResult conflictResult, IStatus status, IProgressMonitor monitor);
}
