/*
 * A Status that also carries the ICommitPreExecutingOperation it reports on, so whoever receives
 * the status can reach that operation.
 */
package vellavex.operationsframework;

import org.eclipse.core.runtime.Status;

public class PreCommitStatus extends Status {
	private ICommitPreExecutingOperation _commitPreExecutingOperation;

	public PreCommitStatus(int severity, String pluginId, String message,
			ICommitPreExecutingOperation commitPreExecutingOperation) {
		super(severity, pluginId, message);
		_commitPreExecutingOperation = commitPreExecutingOperation;
	}

	public ICommitPreExecutingOperation getCommitPreExecutingOperation() {
		return _commitPreExecutingOperation;
	}

}
