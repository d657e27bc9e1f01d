/*
 * Drives the opt-in controls AdendaButton, AdendaCheckBox and AdendaSwitch, inside
 * ExampleHostActivity and a plain Activity, through their dialogs, permission requests and failure
 * paths. A tap opens a confirm dialog fragment tagged "dialog". Confirming opts in, stores an
 * OptIn row with the callback's user data and starts LockscreenService, after which the opted-in
 * list fragment can opt other apps out by broadcast. Helpers build the host, press dialog buttons
 * and idle the main looper so posted work completes before assertions; addOtherApp seeds both the
 * opt-in table and the package manager. ExampleCallback supplies user data and counts post-opt-in
 * calls.
 */
package sdk.adenda.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.data.local.CustomContent;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.example.ExampleHostActivity;
import sdk.adenda.example.R;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.AdendaReceiver;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.modules.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class OptInTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.device();
	}

	private ExampleHostActivity host() {
		return Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
	}

	private static void press(Fragment dialog, int buttonId) {
		((Button) dialog.getView().findViewById(buttonId)).performClick();
		// Idles after the click so whatever the button posts has run before the caller inspects
		// results.
		TestHost.idle();
	}

	private static AdendaConfirmDialogSupport confirmDialog(ExampleHostActivity host) {
		TestHost.idle();
		// Idles first because fragment commits run asynchronously; returns null when no confirm
		// dialog was added.
		return (AdendaConfirmDialogSupport) host.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private void assertOptedInAndStarted() {
		assertTrue(AdendaAgent.isOptedIn(app));
		// Consumes the next started service, so each call checks a new start.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LockscreenService.class.getName(), started.getComponent().getClassName());
	}

	private static void addOtherApp(Application app, String packageName) {
		// Inserts an opt-in row and installs a package of the same name; the list test expects one
		// row for each app added this way.
		AdendaDatabase.getInstance(app).optInsDao.insertOrReplace(new OptIn(null, packageName + "-id", packageName, packageName, "u", null, null));
		shadowOf(app.getPackageManager()).installPackage(packageInfo(packageName));
	}

	private AdendaOptedInDialogSupport optInWithTheOptedInList() {
		ExampleHostActivity host = host();
		((AdendaButton) host.findViewById(R.id.adenda_button)).performClick();
		press(confirmDialog(host), R.id.confirm_button);
		// Taps the host's button and confirms; the opted-in list fragment is then found by its
		// opt_in_dialog tag.
		return (AdendaOptedInDialogSupport) host.getSupportFragmentManager().findFragmentByTag("opt_in_dialog");
	}

	@Test
	public void confirmingTheButtonOptsInWithTheCallbacksUser() {
		// The custom text and the image resource name set here must both appear in the confirm
		// dialog.
		AdendaAgent.setAdendaConfirmationText(app, "Show our news on your lock screen?");
		AdendaAgent.setAdendaConfirmationImage(app, "glowpad_handle");
		ExampleHostActivity host = host();
		AdendaButton button = host.findViewById(R.id.adenda_button);
		assertEquals("Opt in", button.getText().toString());

		button.performClick();
		AdendaConfirmDialogSupport dialog = confirmDialog(host);
		assertEquals("Show our news on your lock screen?",
				((TextView) dialog.getView().findViewById(R.id.adenda_confirmation_txt)).getText().toString());
		Drawable image = ((ImageView) dialog.getView().findViewById(R.id.adenda_confirmation_img)).getDrawable();
		assertEquals(R.drawable.glowpad_handle, shadowOf(image).getCreatedFromResId());
		press(dialog, R.id.confirm_button);

		assertOptedInAndStarted();
		assertEquals("Opt out", button.getText().toString());
		// The stored row must carry the host callback's user id, gender F and birth date, and the
		// stored latitude must be 45.5.
		OptIn optIn = AdendaDatabase.getInstance(host).optInsDao.queryBuilder().list().get(0);
		assertEquals(ExampleHostActivity.USER_ID, optIn.getUserId());
		assertEquals("F", optIn.getUserGender());
		assertEquals("1990-01-01", optIn.getUserDob());
		assertEquals(45.5f, sdk.adenda.modules.AdendaGlobal.getUserLatitude(app), 0);
	}

	@Test
	public void withoutAUserIdTheOptInFailsAndEachControlShowsOptedOut() {
		ExampleHostActivity host = host();
		ExampleCallback noUser = new ExampleCallback();
		// An empty user id makes the opt-in fail; all three controls share this callback and are
		// tapped and confirmed in turn.
		noUser.userId = "";
		AdendaButton button = host.findViewById(R.id.adenda_button);
		AdendaCheckBox box = new AdendaCheckBox(host, null);
		AdendaSwitch toggle = new AdendaSwitch(host, null);
		button.setAdendaCallback(noUser);
		box.setAdendaCallback(noUser);
		toggle.setAdendaCallback(noUser);
		for (TextView control : new TextView[] { button, box, toggle }) {
			control.performClick();
			press(confirmDialog(host), R.id.confirm_button);
			assertTrue(control.isEnabled());
		}

		assertFalse(AdendaAgent.isOptedIn(app));
		// One error toast for each control, three in all, and onPostOptIn never runs; every
		// control stays opted out and unchecked.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Error opting into Lumora!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, noUser.postOptIns);
		assertEquals("Opt in", button.getText().toString());
		assertFalse(button.isOptedIn() || box.isOptedIn() || toggle.isOptedIn());
		assertFalse(box.isChecked() || toggle.isChecked());
	}

	@Test
	public void withoutThePermissionsTheControlAsksForThem() {
		ExampleHostActivity host = host();
		// With the phone-state permission denied, the tap requests it and no confirm dialog
		// appears.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		((AdendaButton) host.findViewById(R.id.adenda_button)).performClick();

		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(null, confirmDialog(host));
	}

	@Test
	public void grantingThePermissionsAfterATapOptsEachControlIn() {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		ExampleHostActivity host = host();
		AdendaCheckBox box = new AdendaCheckBox(host);
		AdendaSwitch toggle = new AdendaSwitch(host);
		box.setAdendaCallback(new ExampleCallback());
		toggle.setAdendaCallback(new ExampleCallback());
		LinearLayout layout = (LinearLayout) host.findViewById(R.id.adenda_button).getParent();
		layout.addView(box);
		layout.addView(toggle);
		for (TextView control : new TextView[] { host.findViewById(R.id.adenda_button), box, toggle }) {
			// Denied again before each control so every tap takes the permission route; granting
			// it and then regaining window focus must complete the opt-in.
			shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
			control.performClick();
			TestHost.idle();
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			control.onWindowFocusChanged(true);
			TestHost.idle();

			assertOptedInAndStarted();
			if (control instanceof CompoundButton) {
				assertTrue(((CompoundButton) control).isChecked());
			}
			// Clearing the rows returns the app to opted out before the next control is tried.
			AdendaDatabase.getInstance(app).optInsDao.deleteAll();
		}
	}

	@Test
	public void otherOptedInAppsAreListedAndUncheckedOnesOptedOut() {
		addOtherApp(app, "com.example.news");
		addOtherApp(app, "com.example.weather");
		AdendaOptedInDialogSupport list = optInWithTheOptedInList();
		ListView apps = list.getView().findViewById(R.id.opted_in_list);
		assertEquals(2, apps.getAdapter().getCount());
		// Row 1 is the second listed app; unchecking it, confirming and accepting the alert must
		// broadcast OPT_OUT addressed to com.example.weather.
		LinearLayout row = (LinearLayout) apps.getAdapter().getView(1, null, apps);
		((CompoundButton) row.findViewById(R.id.opted_in_check)).setChecked(false);
		press(list, R.id.confirm_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		Intent optOut = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.adenda.OPT_OUT".equals(i.getAction())).findFirst().get();
		assertEquals("com.example.weather", optOut.getPackage());
		// The local app stays opted in, and its own app id remains the active one.
		assertOptedInAndStarted();
		AdendaDatabase db = AdendaDatabase.getInstance(app);
		assertEquals("example-app-id", AdendaDatabase.getAppId(app, db.getActiveAppIndex()));

		// The receiving app opts itself out when the broadcast names it.
		AdendaDatabase.getInstance(app).optInsDao.insertOrReplace(new OptIn(null, "x", app.getPackageName(), "x", "u", null, null));
		// An OPT_OUT broadcast that names this app's package in BROADCAST_APP_PACKAGE_PARAM must
		// opt this app out.
		new AdendaReceiver().onReceive(app, new Intent("com.adenda.OPT_OUT").putExtra(AdendaReceiver.BROADCAST_APP_PACKAGE_PARAM, app.getPackageName()));
		assertFalse(AdendaAgent.isOptedIn(app));
	}

	@Test
	public void afterScrollingTheListTurningAReusedRowOffOptsOutTheAppItShows() {
		// Eight apps are more than the list shows at once, so scrolling reuses row views.
		for (int i = 1; i <= 8; i++) {
			addOtherApp(app, "com.example.app" + i);
		}
		AdendaOptedInDialogSupport list = optInWithTheOptedInList();
		ListView apps = list.getView().findViewById(R.id.opted_in_list);
		((CompoundButton) apps.getChildAt(0).findViewById(R.id.opted_in_check)).setChecked(false);
		// Scrolls 20 pixels at a time, at most 20 times, until position 7, the eighth app, is
		// visible.
		for (int i = 0; i < 20 && apps.getLastVisiblePosition() < 7; i++) {
			apps.scrollListBy(20);
			TestHost.idle();
		}
		// getChildAt counts only visible children, so adapter position 7 is offset by the first
		// visible position; for example, a first visible position of 3 gives child 4.
		View last = apps.getChildAt(7 - apps.getFirstVisiblePosition());
		assertEquals("com.example.app8", ((TextView) last.findViewById(R.id.opted_in_app_name)).getText().toString());
		((CompoundButton) last.findViewById(R.id.opted_in_check)).setChecked(false);
		press(list, R.id.confirm_button);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message must name only com.example.app8, and exactly one OPT_OUT broadcast,
		// addressed to that package, may follow.
		assertEquals("Your are about to opt out of the following apps: com.example.app8", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		assertEquals(java.util.Arrays.asList("com.example.app8"), shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.adenda.OPT_OUT".equals(i.getAction())).map(Intent::getPackage).collect(java.util.stream.Collectors.toList()));
	}

	/**
	 * A minimal package record with matching package names, enough for the shadow package manager
	 * to install it.
	 */
	private static android.content.pm.PackageInfo packageInfo(String packageName) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void optingOutRestoresTheOriginalLockScreen() {
		app = TestHost.lockscreenDevice();
		// first_time_app_launched is set to false before the host is built, and the button must
		// then read Opt out.
		MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("first_time_app_launched", false).commit();
		// Two custom entries: after opt-out the banner, added with the true flag, is expected to
		// be gone and the story, added with false, to remain, leaving one entry.
		AdendaAgent.addImageResource(app, 1, "banner", "gtc", true);
		AdendaAgent.addImageResource(app, 2, "story", "custom", false);
		ExampleHostActivity host = host();
		AdendaButton button = host.findViewById(R.id.adenda_button);
		assertEquals("Opt out", button.getText().toString());

		button.performClick();
		TestHost.idle();
		AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restore original lock screen?", shadowOf(restore).getMessage().toString());
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		assertFalse(AdendaAgent.isOptedIn(app));
		assertEquals("Opt in", button.getText().toString());
		// Opting out must stop LockscreenService.
		assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		CustomContent left = LocalDatabase.getInstance(app).customContentDao.queryBuilder().list().get(0);
		assertEquals("story", left.getText());
		assertEquals(1, AdendaAgent.getNumberCustomEntries(app));
	}

	@Test
	public void withoutStorageTheErrorDialogOffersRetry() {
		// With external storage removed, the tap shows an error dialog whose negative button reads
		// Retry; after remounting, pressing Retry and tapping again must reach the confirm dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ExampleHostActivity host = host();
		((AdendaButton) host.findViewById(R.id.adenda_button)).performClick();
		TestHost.idle();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_no_external_storage), shadowOf(error).getMessage().toString());
		assertEquals("Retry", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		((AdendaButton) host.findViewById(R.id.adenda_button)).performClick();
		assertNotNull(confirmDialog(host));
	}

	@Test
	public void aPlainActivityHostGetsThePlatformConfirmDialog() {
		// A platform Activity has no support fragment manager, so the button shows the platform
		// AdendaConfirmDialog, found through getFragmentManager.
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		AdendaButton button = new AdendaButton(host, null);
		button.setAdendaCallback(new ExampleCallback());
		host.setContentView(button);
		button.performClick();
		TestHost.idle();

		AdendaConfirmDialog dialog = (AdendaConfirmDialog) host.getFragmentManager().findFragmentByTag("dialog");
		((Button) dialog.getView().findViewById(R.id.confirm_button)).performClick();
		TestHost.idle();
		assertOptedInAndStarted();
		assertEquals("Opt out", button.getText().toString());
	}

	@Test
	public void theCheckBoxOptsIn() {
		ExampleHostActivity host = host();
		AdendaCheckBox box = new AdendaCheckBox(host);
		box.setAdendaCallback(new ExampleCallback());
		// Built in code, the control asks for no confirmation.
		box.performClick();
		TestHost.idle();

		assertOptedInAndStarted();
		// The check box must be checked once opted in.
		assertTrue(box.isChecked());
	}

	@Test
	public void theSwitchOptsIn() {
		ExampleHostActivity host = host();
		AdendaSwitch toggle = new AdendaSwitch(host);
		toggle.setAdendaCallback(new ExampleCallback());
		toggle.performClick();
		TestHost.idle();

		assertOptedInAndStarted();
		assertTrue(toggle.isChecked());
	}

	static class ExampleCallback implements AdendaButtonCallback {
		/**
		 * Default user id; the failure test replaces it with an empty string.
		 */
		String userId = "box-user";
		/**
		 * Counts onPostOptIn calls; the failure test expects zero.
		 */
		int postOptIns;

		@Override public void onPreOptIn() {}
		@Override public void onPreOptOut() {}
		@Override public void onPostOptIn() { postOptIns++; }
		@Override public void onPostOptOut() {}
		@Override public String getUserId() { return userId; }
		@Override public String getUserGender() { return null; }
		@Override public String getUserDob() { return null; }
		@Override public float getUserLatitude() { return -360; }
		@Override public float getUserLongitude() { return -360; }
	}
}
