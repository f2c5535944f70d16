package vellavex.operationsframework;

/**
 * A operation that extends this interface needs to implement the methods. 
 * The getter method will return true only when a 
 * ProgressMonitoring is cancelled, after the operation has finished. 
 * A setter method will set the flag to true. 
 */
public interface ICancelOperation
{	 
	/**
	 * @return the cancelOnFinished flag
	 */
	boolean isCancelOnFinished();

	/**
	 * Sets the cancelOnFinished flag.
	 * 
	 * @param cancelOnFinished the new value of the flag
	 */
	void setCancelOnFinished(boolean cancelOnFinished);	
}
