/*
 * Covers when LockscreenService starts or restarts and what it shows while it runs. Tests deliver
 * boot and package-replaced broadcasts, run the service in and out of the foreground, kill and
 * restart it with a server ad waiting, flush the content cache and age creative files. They then
 * check started services, the foreground notification, scheduled alarms and files on disk. Each
 * test begins from a fresh TestHost device, and the test that needs a server starts and stops
 * AdServer itself.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import adserver.AdServer;
import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaContext;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.device();
	}

	private Intent nextStarted() {
		// Looks up a LockscreenService start with a null extra name; the tests read a null result
		// as no start.
		return TestHost.started(app, LockscreenService.class, null);
	}

	/** Android hands a package broadcast to the receiver that the host's manifest declares. */
	private void deliver(Intent intent) {
		new AdendaReceiver().onReceive(app, intent);
	}

	@Test
	public void bootStartsTheServiceOnlyWhenOptedIn() {
		// Before opting in, boot must not start the service; after opting in, the same broadcast
		// must start it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextStarted());

		TestHost.optIn(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(nextStarted() != null);
	}

	@Test
	public void replacingThisAppRestartsTheService() {
		TestHost.optIn(app);
		// Only a replacement of this app's own package restarts the service; another package's
		// replacement is ignored.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		assertNull(nextStarted());

		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertTrue(nextStarted() != null);
	}

	@Test
	public void inTheForegroundTheServiceShowsItIsActive() {
		TestHost.optIn(app);
		Notification notification = shadowOf(TestHost.startLockscreenService(app)).getLastForegroundNotification();
		assertEquals("Lockscreen active!", shadowOf(notification).getContentText().toString());
		// The default small icon is notification_icon; after setting a custom icon, the next
		// foreground notification must use it.
		assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());

		AdendaAgent.setAdendaNotificationIcon(app, R.drawable.glowpad_handle);
		notification = shadowOf(TestHost.startLockscreenService(app)).getLastForegroundNotification();
		assertEquals(R.drawable.glowpad_handle, notification.getSmallIcon().getResId());
	}

	@Test
	public void outOfTheForegroundARestartAlarmIsArmed() {
		TestHost.optIn(app);
		AdendaAgent.setEnableForegroundService(app, false);
		LockscreenService service = TestHost.startLockscreenService(app);

		assertNull(shadowOf(service).getLastForegroundNotification());
		// With the foreground notification disabled, the service must arm an alarm whose intent
		// carries ALARM_RESTART_SERVICE_DIED set to true.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(restart.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false));
	}

	@Test
	public void aServerAdWaitingWhenTheServiceRestartsIsShown() throws Exception {
		TestHost.optIn(app);
		AdendaAgent.setEnableAds(app, true);
		AdServer.start();
		AdServer.reset();
		try {
			LockscreenService service = TestHost.startLockscreenService(app);
			// One synchronous retrieval stores the server ad before the service is torn down.
			Robolectric.buildIntentService(RetrieveAdService.class).create().get().onHandleIntent(new Intent(app, RetrieveAdService.class));
			TestHost.idle();
			// Lockscreens were shown before; then the service dies and its alarm restarts it.
			LockscreenService.setFirstLaunch(app, false);
			service.onDestroy();
			TestHost.startLockscreenService(app);

			// After the restart, screen off must still show the 120-pixel server creative fetched
			// before the service died.
			LockScreenAppActivity lockscreen = Robolectric.buildActivity(LockScreenAppActivity.class, TestHost.screenOff(app)).setup().get();
			ImageView image = lockscreen.findViewById(R.id.background_image_view);
			assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running for later
			// tests.
			AdServer.stop();
		}
	}

	@Test
	public void flushingTheCacheMakesTheServiceFetchNewContent() {
		app = TestHost.lockscreenDevice();
		// Flushing must start a retrieval and set is_new_content_available to false in the
		// receiverstatus preferences.
		AdendaAgent.flushContentCache(app);

		assertTrue(TestHost.started(app, RetrieveAdService.class, null) != null);
		assertFalse(app.getSharedPreferences("sdk.adenda.receiverstatus", 0).getBoolean("is_new_content_available", true));
	}

	@Test
	public void creativesUnusedForTwoWeeksArePruned() throws Exception {
		TestHost.optIn(app);
		File creatives = new File(AdendaContext.getInternalDataPath(), "creatives");
		creatives.mkdirs();
		File stale = new File(creatives, "stale.png");
		File fresh = new File(creatives, "fresh.png");
		stale.createNewFile();
		fresh.createNewFile();
		// Fifteen days back puts the stale file past the two-week limit while the fresh file keeps
		// the current time; one retrieval must delete only the stale file.
		stale.setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);

		Robolectric.buildIntentService(RetrieveAdService.class).create().get().onHandleIntent(new Intent(app, RetrieveAdService.class));
		assertFalse(stale.exists());
		assertTrue(fresh.exists());
	}
}
