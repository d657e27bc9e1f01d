package sdk.adenda.widget;

/**
 * Interface for receiving notifications when a user opts into or out
 * of the Adenda lock screen through an {@link AdendaButton}, and for
 * supplying user details to the SDK.
 */
public interface AdendaButtonCallback {

	/**
	 * Called before the lock screen is opted into.
	 */
	public void onPreOptIn();
	
	/**
	 * Called before the lock screen is opted out of.
	 */
	public void onPreOptOut();
	
	/**
	 * Called after the user has successfully opted into the lock screen.
	 */
	public void onPostOptIn();
	
	/**
	 * Called after the user has successfully opted out of the lock screen.
	 */
	public void onPostOptOut();
	
	/**
	 * Implement this method to provide a user id for usage by the SDK.
	 */
	public String getUserId();
	
	/**
	 * Implement this method to provide a gender for your user.
	 */
	public String getUserGender();
	
	/**
	 * Implement this method to provide a date of birth (DOB) for your user.
	 */
	public String getUserDob();
	
	/**
	 * Implement this method to pass the latitude of the user.
	 */
	public float getUserLatitude();
	
	/**
	 * Implement this method to pass the longitude of the user.
	 */
	public float getUserLongitude();
}
