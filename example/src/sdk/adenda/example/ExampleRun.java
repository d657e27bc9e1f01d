/*
 * Drives the example host end to end inside one JUnit test, which main can also run as a plain
 * program. The test enables ads and opts in through the button and its dialog. It then starts the
 * lockscreen and ad retrieval services itself and waits for the new-content flag before simulating
 * screen events. Each stage prints what it observed, and the finally block stops the ad server
 * whichever step fails.
 */
package sdk.adenda.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.lockscreen.AdParams;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.LockScreenAppActivity;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.lockscreen.RetrieveAdService;
import sdk.adenda.widget.AdendaButton;

/**
 * Starts the example host under Robolectric with the ad service stand-in: opens the host
 * activity, taps the opt-in button and confirms, turns the screen off, and prints what the
 * lockscreen shows and the opt-in stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	/**
	 * Prints each failure's stack trace, then exits with 1 when any test failed and 0 otherwise,
	 * so a script can check the result.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ExampleRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = TestHost.device();
		AdServer.start();
		try {
			AdendaAgent.setEnableAds(app, true);

			// setup() takes the activity through create, start and resume, so the button and its
			// callback are in place before the click.
			ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
			AdendaButton button = host.findViewById(R.id.adenda_button);
			System.out.println("Button: " + button.getText());
			button.performClick();
			// Pending work runs before the dialog fragment is looked up by the tag "dialog";
			// findFragmentByTag gives null for a fragment that was never added.
			TestHost.idle();
			((Button) host.getSupportFragmentManager().findFragmentByTag("dialog").getView()
					.findViewById(R.id.confirm_button)).performClick();
			TestHost.idle();
			System.out.println("Button after confirming: " + button.getText());
			// getInstance returns null when external storage is not mounted or a permission is
			// missing, and get(0) throws when no opt-in was stored, so either case stops the run
			// here.
			OptIn optIn = AdendaDatabase.getInstance(app).optInsDao.queryBuilder().list().get(0);
			System.out.println("Opt-in stored: app " + optIn.getAppId() + ", package " + optIn.getAppPackage()
					+ ", user " + optIn.getUserId() + ", gender " + optIn.getUserGender() + ", born " + optIn.getUserDob());

			// Android starts the lockscreen service, which starts the ad retrieval.
			TestHost.startLockscreenService(app);
			Robolectric.buildIntentService(RetrieveAdService.class, TestHost.started(app, RetrieveAdService.class, null))
					.create().startCommand(0, 1);
			// Blocks until the receiver-status preferences report new content, so the screen
			// events below find an ad ready.
			TestHost.waitFor(() -> app.getSharedPreferences("sdk.adenda.receiverstatus", 0)
					.getBoolean("is_new_content_available", false));

			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			Intent launched = TestHost.screenOff(app);
			LockScreenAppActivity lockscreen = Robolectric.buildActivity(LockScreenAppActivity.class, launched).setup().get();
			AdParams params = launched.getParcelableExtra("ad_params_param");
			System.out.println("Lockscreen: " + lockscreen.getClass().getName());
			System.out.println("Content: " + params.getCampaignType() + " ad " + params.getImageName()
					+ ", opens " + params.getTargetUrl());
			// The casts require the background image view to hold a BitmapDrawable; any other
			// drawable throws ClassCastException.
			Bitmap image = ((BitmapDrawable) ((ImageView) lockscreen.findViewById(sdk.adenda.lockscreen.R.id.background_image_view))
					.getDrawable()).getBitmap();
			System.out.println("Image: " + image.getWidth() + "x" + image.getHeight());
		} finally {
			AdServer.stop();
		}
	}
}
