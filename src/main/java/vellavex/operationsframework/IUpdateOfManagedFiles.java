package vellavex.operationsframework;

/**
 * An operation that implements this interface provides switching the active
 * update of managed files on and off.
 */
public interface IUpdateOfManagedFiles {
	
	/**
	 * Enables active update of managed files for this operation.
	 */	
	void enableActiveUpdateOfManagedFiles();

	/**
	 * Disables active update of managed files for this operation.
	 */
	void disableActiveUpdateOfManagedFiles();

	/**
	 * Returns flag which indicates, whether the active update of managed files 
	 * shall be enabled or disabled for this operation.
	 */
	boolean isActiveUpdateOfManagedFilesEnabled();

	/**
	 * Flags whether an update managed files operation shall be added for this operation.
	 * Does nothing by default.
	 * @param addOperation enable or disable
	 */
	default void setAddUpdateManagedFilesOperation(boolean addOperation) {
	}

	/**
	 * @return flag which indicates whether an update managed files operation shall be added; <code>false</code> by default.
	 */
	default boolean addUpdateManagedFilesOperation() {
		// Default keeps the extra update operation off unless an implementation overrides both
		// methods.
		return false;
	}
}
