package vellavex.operationsframework;

/*
 * Implement this interface if your operation has to prevent the fire of general store events.
 */
public interface IPreventFireOfGSEvent {
	
	/**
	 * @return <code>true</code> when operation is running and it has to prevent the fire of general store events.
	 */
	boolean shouldPreventFireOfGSEvent();
}
