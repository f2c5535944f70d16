/*
 * Stand-in for the application's knowledge of what a repository's database supports.
 */
package vellavex.mdf;

/** What the database of a repository supports. */
public class DatabaseSupportKnowledge {

	private final boolean _serverConnection;

	/** @param serverConnection whether the repository is connected to a model server */
	public DatabaseSupportKnowledge(boolean serverConnection) {
		_serverConnection = serverConnection;
	}

	/** @return whether the repository is connected to a model server (locks and check-outs apply) */
	public boolean isServerConnection() {
		return _serverConnection;
	}
}
