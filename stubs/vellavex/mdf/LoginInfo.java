/*
 * Stand-in for the application's login info of a model repository.
 */
package vellavex.mdf;

/** Who opened a repository on which data store. */
public class LoginInfo {

	private final String _dataStoreName;
	private final String _login;
	private final String _roleName;

	/**
	 * @param dataStoreName the data store (server model) name, {@code null} for a local repository
	 * @param login the user's login, {@code null} for a local repository
	 * @param roleName the user's role, {@code null} for a local repository
	 */
	public LoginInfo(String dataStoreName, String login, String roleName) {
		_dataStoreName = dataStoreName;
		_login = login;
		_roleName = roleName;
	}

	/** @return the data store name; it identifies the server model */
	public String getDataStoreName() {
		return _dataStoreName;
	}

	/** @return the user's login */
	public String getLogin() {
		return _login;
	}

	/** @return the user's role */
	public String getRoleName() {
		return _roleName;
	}
}
