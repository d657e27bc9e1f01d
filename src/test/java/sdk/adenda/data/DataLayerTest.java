package sdk.adenda.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import adserver.AdServer;
import sdk.adenda.TestHost;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.data.local.UserReward;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.RetrieveAdService;
import sdk.adenda.modules.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.device();
	}

	@Test
	public void customContentIsCountedListedAndRemoved() {
		long first = AdendaAgent.addImageResource(app, 1, "one", "a", false);
		AdendaAgent.addCustomHtmlContent(app, "<p>two</p>", "b", false);
		long last = AdendaAgent.addCustomVideoContent(app, "https://cdn.example/v.mp4", "c", false, false);

		assertEquals(3, AdendaAgent.getNumberCustomEntries(app));
		assertEquals(Long.valueOf(first), AdendaAgent.getFirstRowId(app));
		assertEquals(Long.valueOf(last), AdendaAgent.getLastRowId(app));

		AdendaAgent.removeCustomContent(app, first);
		assertEquals(2, AdendaAgent.getNumberCustomEntries(app));
		assertFalse(Long.valueOf(first).equals(AdendaAgent.getFirstRowId(app)));
		AdendaAgent.removeAllCustomContent(app);
		assertNull(AdendaAgent.getFirstRowId(app));
	}

	@Test
	public void fragmentContentCanBeInsertedBeforeTheFirstRow() {
		AdendaAgent.addImageResource(app, 1, "one", "a", false);
		long first = AdendaAgent.addImageResource(app, 2, "two", "b", false);
		AdendaAgent.removeCustomContent(app, first - 1);

		long inserted = AdendaAgent.addCustomFragmentContent(app, "tag", "com.example.Banner", null, "c", false, true);
		assertEquals(first - 1, inserted);
		assertEquals(Long.valueOf(inserted), AdendaAgent.getFirstRowId(app));
	}

	@Test
	public void aStoredRewardIsReadBackPerUser() {
		assertEquals(-1, AdendaAgent.getTotalUserReward(app, "reader"));
		LocalDatabase.getInstance(app).userRewardsDao.insert(new UserReward(null, "example-app-id", "reader", "coin", 40L));

		assertEquals(40, AdendaAgent.getTotalUserReward(app, "reader"));
		assertEquals(-1, AdendaAgent.getTotalUserReward(app, "someone-else"));
	}

	@Test
	public void theActiveAppRotatesOverTheOptIns() {
		AdendaDatabase db = AdendaDatabase.getInstance(app);
		for (String app : new String[] { "a", "b", "c" }) {
			db.optInsDao.insertOrReplace(new OptIn(null, app, "com.example." + app, app, "u", null, null));
		}
		db.setActiveAppIndex(0);

		assertEquals(1, db.nextAppIndex());
		assertEquals(2, db.nextAppIndex());
		assertEquals(0, db.nextAppIndex());
		assertEquals("a", AdendaDatabase.getAppId(app, db.getActiveAppIndex()));
	}

	@Test
	public void accessRecordsOlderThanTwoWeeksAreClearedWithTheirFiles() throws Exception {
		File creatives = new File(AdendaContext.getStoragePath(), "creatives");
		creatives.mkdirs();
		File old = new File(creatives, "old.png");
		File recent = new File(creatives, "recent.png");
		old.createNewFile();
		recent.createNewFile();
		AdendaDatabase db = AdendaDatabase.getInstance(app);
		db.accessRecordDao.insertOrReplace(new AccessRecord(null, "creatives/old.png", new Date(System.currentTimeMillis() - 15L * 24 * 3600 * 1000)));
		AdendaDatabase.logAccess(app, "creatives/recent.png");

		AdendaDatabase.clearExpiredRecords(app);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertEquals(1, db.accessRecordDao.count());
	}

	@Test
	public void aCreativeLoggedAgainTodaySurvivesTheNextRetrieval() throws Exception {
		long fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
		TestHost.optIn(app);
		AdendaAgent.setEnableAds(app, true);
		AdendaDatabase.getInstance(app).accessRecordDao.insertOrReplace(new AccessRecord(null, "creatives/ad_mdpi.png", new Date(fifteenDaysAgo)));
		MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putLong("last_cache_cleanup", fifteenDaysAgo).commit();
		AdServer.start();
		AdServer.reset();
		try {
			Robolectric.buildIntentService(RetrieveAdService.class, new Intent(app, RetrieveAdService.class)).create().handleIntent();
		} finally {
			AdServer.stop();
		}
		assertTrue(new File(AdendaContext.getInternalDataPath(), "creatives/ad_mdpi.png").exists());
	}

	@Test
	public void withoutStorageThereIsNoDatabaseAndTheAppIsAnnouncedOptedOut() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		assertNull(AdendaDatabase.getInstance(app));
		assertFalse(AdendaAgent.isOptedIn(app));
		Intent announced = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.adenda.OPT_OUT_EXTERNAL_APP", announced.getAction());
		assertEquals(app.getPackageName(), announced.getStringExtra("broadcast_app_package_param"));
	}
}
