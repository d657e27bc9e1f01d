/*
 * Shows the SDK's opt-in button from a layout and answers its callback with fixed profile values.
 * The four opt-in hooks are empty, so the button's own flow runs unchanged.
 */
package sdk.adenda.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import sdk.adenda.widget.AdendaButton;
import sdk.adenda.widget.AdendaButtonCallback;

/**
 * The example host app's one activity: a layout with the SDK's opt-in button, whose callback
 * supplies the signed-in user.
 */
public class ExampleHostActivity extends FragmentActivity {

	/**
	 * Public so other code can compare it against the id that getUserId hands to the button.
	 */
	public static final String USER_ID = "example-user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, which would otherwise find no button, and
		// the cast and call would then fail with NullPointerException.
		setContentView(R.layout.example_host);
		((AdendaButton) findViewById(R.id.adenda_button)).setAdendaCallback(new AdendaButtonCallback() {
			@Override public void onPreOptIn() {}
			@Override public void onPreOptOut() {}
			@Override public void onPostOptIn() {}
			@Override public void onPostOptOut() {}

			@Override public String getUserId() { return USER_ID; }
			@Override public String getUserGender() { return "F"; }
			@Override public String getUserDob() { return "1990-01-01"; }
			@Override public float getUserLatitude() { return 45.5f; }
			@Override public float getUserLongitude() { return -73.6f; }
		});
	}
}
