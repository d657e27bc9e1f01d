/*
 * Tests how the host app and a second opted-in app share the lockscreen. Each test starts with two
 * opt-in rows, one for the host and one for OTHER, and with the active app index at 0. It then
 * drives the receiver, the lockscreen service or the activity, and checks the opt-in rows, the
 * stored index or the broadcasts sent.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;

@RunWith(RobolectricTestRunner.class)
public class MultiAppTest {

	private static final String OTHER = "com.example.news";

	private Application app;
	private AdendaDatabase db;

	@Before
	public void setUp() {
		app = TestHost.device();
		db = AdendaDatabase.getInstance(app);
		TestHost.optIn(app);
		// The second row is what makes the two apps take turns. Index 0 is the host's turn, since
		// the screen-off test below finds nothing launched at index 1.
		db.optInsDao.insertOrReplace(new OptIn(null, "news-app-id", OTHER, "News", "u", null, null));
		db.setActiveAppIndex(0);
	}

	/**
	 * Counts the opt-in rows stored for one package, so 0 means removed and 1 means kept.
	 */
	private long optInsOf(String packageName) {
		return db.optInsDao.queryBuilder().where(sdk.adenda.data.OptInsDao.Properties.App_package.eq(packageName)).count();
	}

	@Test
	public void anUninstalledAppsOptInIsRemoved() {
		// Android hands package broadcasts to the receiver that the host's manifest declares.
		new AdendaReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTHER)));

		assertEquals(0, optInsOf(OTHER));
		// Only the removed package's row goes; the host's own row stays.
		assertEquals(1, optInsOf(app.getPackageName()));
	}

	@Test
	public void anAppAnnouncedOptedOutIsRemoved() {
		TestHost.startLockscreenService(app);
		app.sendBroadcast(new Intent(AdendaReceiver.OPT_OUT_EXTERNAL_APP_INTENT_FILTER)
				.putExtra(AdendaReceiver.BROADCAST_APP_PACKAGE_PARAM, OTHER));
		TestHost.idle();

		assertEquals(0, optInsOf(OTHER));
	}

	@Test
	public void afterEachLockscreenTheNextAppTakesItsTurn() {
		TestHost.startLockscreenService(app);
		LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class, TestHost.screenOff(app)).setup().get();
		activity.simpleUnlock();
		TestHost.idle();

		// One unlock moves the index from 0 to 1. The priority broadcasts then give OTHER 1 and
		// the host 0, in that order.
		assertEquals(1, db.getActiveAppIndex());
		List<Intent> priorities = new ArrayList<Intent>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ("com.adenda.ADJUST_PRIORITY".equals(broadcast.getAction())) {
				priorities.add(broadcast);
			}
		}
		assertEquals(OTHER, priorities.get(0).getPackage());
		assertEquals(1, priorities.get(0).getIntExtra("broadcast_priority_param", -1));
		assertEquals(app.getPackageName(), priorities.get(1).getPackage());
		assertEquals(0, priorities.get(1).getIntExtra("broadcast_priority_param", -1));
	}

	@Test
	public void onlyTheAppWhoseTurnItIsLaunchesItsLockscreen() {
		TestHost.startLockscreenService(app);
		db.setActiveAppIndex(1);

		// With the turn moved to index 1, the host's screen-off must give null.
		assertNull(TestHost.screenOff(app));
	}

	@Test
	public void withoutStorageAnOptOutAnnouncementIsNotAnsweredWithAnother() {
		TestHost.startLockscreenService(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs at most 100 main-looper tasks one at a time. If broadcasts kept answering each
		// other, the looper would stay busy and the assertion would fail rather than hang.
		for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
