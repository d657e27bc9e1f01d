/*
 * Runs the ad retrieval path against the local AdServer fake. RetrieveAdService is driven
 * synchronously, then a simulated screen off builds LockScreenAppActivity, and the width of the
 * background image tells which creative was chosen: 120 pixels for the server creative, 90 for the
 * bundled assets one. Set-up opts the device in, enables ads and starts LockscreenService, then
 * clears the started-services list so each test sees only the starts it causes. The server is
 * stopped after each test. Helpers filter the server's recorded request paths, and tests read the
 * notification, alarm and broadcast shadows to check impressions, clicks, offline queueing and
 * rewards.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import adserver.AdServer;
import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaContext;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.example.ExampleHostActivity;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.BitmapColorAnalyzer;
import sdk.adenda.modules.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class ServerAdTest {

	private Application app;
	private LockscreenService lockscreenService;

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		AdServer.start();
		AdServer.reset();
		TestHost.optIn(app);
		AdendaAgent.setEnableAds(app, true);
		lockscreenService = TestHost.startLockscreenService(app);
		// Clears the starts made during set-up so lookups such as TestHost.started find only those
		// the test itself triggers.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDown() {
		AdServer.stop();
	}

	private void retrieve(Intent intent) {
		// The service is created, handed the intent directly on this thread and destroyed, then
		// the main looper is idled so work posted back to it finishes before any assertion.
		IntentServiceController<RetrieveAdService> controller = Robolectric.buildIntentService(RetrieveAdService.class, intent).create();
		controller.get().onHandleIntent(intent);
		controller.destroy();
		TestHost.idle();
	}

	private ActivityController<LockScreenAppActivity> screenOffController() {
		Intent launched = TestHost.screenOff(app);
		assertEquals(LockScreenAppActivity.class.getName(), launched.getComponent().getClassName());
		return Robolectric.buildActivity(LockScreenAppActivity.class, launched).setup();
	}

	private LockScreenAppActivity screenOff() {
		return screenOffController().get();
	}

	private int shownImageWidth(LockScreenAppActivity activity) {
		ImageView image = activity.findViewById(R.id.background_image_view);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private List<String> received(String prefix) {
		List<String> found = new ArrayList<String>();
		// Iterates while holding the list's monitor and copies matches into a separate list, so
		// callers use the result outside the lock.
		synchronized (AdServer.requests) {
			for (String request : AdServer.requests) {
				if (request.startsWith(prefix)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	@Test
	public void serverAdIsFetchedAndShownAtScreenOff() {
		retrieve(new Intent(app, RetrieveAdService.class));

		// The first ad request must carry the example user id, the creative file must exist under
		// the internal creatives folder, and screen off must show the 120-pixel server creative.
		assertTrue(received("/api/v2/ad?").get(0).contains("userId=example-user"));
		assertTrue(new File(AdendaContext.getInternalDataPath(), "creatives/ad_mdpi.png").exists());
		assertEquals(120, shownImageWidth(screenOff()));
	}

	@Test
	public void theRatioIsAPercentage() {
		AdendaAgent.setAdendaRatio(app, 0);
		// Repeating the draw 1000 times exposes a random decision: ratio 0 must never show an ad
		// and ratio 100 must always show one.
		for (int i = 0; i < 1000; i++) {
			assertFalse(RetrieveAdService.shouldShowAd(app));
		}
		AdendaAgent.setAdendaRatio(app, 100);
		for (int i = 0; i < 1000; i++) {
			assertTrue(RetrieveAdService.shouldShowAd(app));
		}
	}

	@Test
	public void withAdsDisabledTheAssetsAdIsShown() {
		AdendaAgent.setEnableAds(app, false);
		retrieve(new Intent(app, RetrieveAdService.class));

		// No request starting with /api/v2/ad may reach the server, and the 90-pixel assets
		// creative is shown instead.
		assertTrue(received("/api/v2/ad").isEmpty());
		assertEquals(90, shownImageWidth(screenOff()));
	}

	@Test
	public void withTrackingOffTheAssetsAdIsShownWithoutImpressions() {
		AdendaAgent.setEnableCustomContentTracking(app, false);
		AdendaAgent.setEnableAds(app, false);
		retrieve(new Intent(app, RetrieveAdService.class));

		assertEquals(90, shownImageWidth(screenOff()));
		// With tracking disabled, screen off must not lead to any LockscreenService start carrying
		// impr_param.
		assertNull(TestHost.started(app, LockscreenService.class, "impr_param"));
	}

	@Test
	public void withTrackingOffTheStopgapAdSendsNoImpression() {
		AdendaAgent.setEnableCustomContentTracking(app, false);

		// No retrieval ran in this test, so screen off falls back to the 90-pixel creative, and
		// still no impression start may follow.
		assertEquals(90, shownImageWidth(screenOff()));
		assertNull(TestHost.started(app, LockscreenService.class, "impr_param"));
	}

	@Test
	public void offlineTheAssetsAdIsShownAndTheLossNotifiedOnce() {
		goOffline();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		retrieve(new Intent(app, RetrieveAdService.class));
		// Notification id 2 is the connection-lost notice; after cancelAll, the second offline
		// retrieval must not post it again.
		Notification lost = shadowOf(notifications).getNotification(2);
		assertTrue(shadowOf(lost).getContentText().toString().startsWith("Data connection lost"));

		notifications.cancelAll();
		retrieve(new Intent(app, RetrieveAdService.class));
		assertNull(shadowOf(notifications).getNotification(2));
		assertEquals(90, shownImageWidth(screenOff()));
	}

	@Test
	public void theLossIsNotifiedAgainADayLaterAfterARewardNoticeIsDismissed() throws Exception {
		goOffline();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		retrieve(new Intent(app, RetrieveAdService.class));
		// A reward notice is posted as id 1, and its delete intent is fired as if the user
		// dismissed it.
		new LockscreenNotifications(app).notifyCurrencyEarned("coin", 5);
		shadowOf(notifications).getNotification(1).deleteIntent.send();
		TestHost.idle();
		// Sends each alarm whose saved intent has the ENABLE NOTIFICATION ACTION action without
		// waiting for its trigger time; after that, the next offline retrieval must post the
		// connection-lost notice again.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("ENABLE NOTIFICATION ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		TestHost.idle();

		notifications.cancelAll();
		retrieve(new Intent(app, RetrieveAdService.class));
		assertNotNull(shadowOf(notifications).getNotification(2));
	}

	@Test
	public void impressionsOfShownContentEarnRewards() throws Exception {
		retrieve(new Intent(app, RetrieveAdService.class));
		// Two rounds, each of which builds and destroys a lockscreen, turns the screen on, feeds
		// the resulting impression start to the service with start id shown + 1, and runs the
		// retrieval that sends it.
		for (int shown = 1; shown <= 2; shown++) {
			screenOffController().destroy();
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			lockscreenService.onStartCommand(TestHost.started(app, LockscreenService.class, "impr_param"), 0, shown + 1);
			retrieve(TestHost.started(app, RetrieveAdService.class, "impr_param"));
			// After round n the stored total must equal n times REWARD_PER_IMPRESSION, for example
			// twice that amount after round 2, and first_time_reward must have been cleared;
			// waitFor polls until both hold.
			final long expected = shown * AdServer.REWARD_PER_IMPRESSION;

			TestHost.waitFor(() -> AdendaAgent.getTotalUserReward(app, ExampleHostActivity.USER_ID) == expected
					&& !MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("first_time_reward", true));
		}

		// The increase is notified and broadcast on the tracking thread after it is stored.
		List<Intent> rewards = new ArrayList<Intent>();
		TestHost.waitFor(() -> {
			// waitFor may run this lambda many times, so the match list is rebuilt on each poll;
			// exactly one NEW_REWARD broadcast carrying one impression's reward is expected across
			// both rounds.
			rewards.clear();
			for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
				if (broadcast.getAction().equals("com.adenda.NEW_REWARD")) {
					rewards.add(broadcast);
				}
			}
			return rewards.size() == 1;
		});
		assertEquals(AdServer.REWARD_PER_IMPRESSION, rewards.get(0).getLongExtra(RetrieveAdService.USER_REWARD_BROADCAST_PARAM, 0));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("You just earned 5 more coin(s)", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
	}

	@Test
	public void offlineImpressionsAreQueuedAndFlushedInOrder() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		goOffline();
		// Each offline retrieval carries one impression URL numbered n, after which the database
		// must hold n queued tracking entries; none may reach the server.
		for (int n = 1; n <= 2; n++) {
			ArrayList<String> impressions = new ArrayList<String>();
			impressions.add(AdServer.BASE + "/impression?user=example-app-id/example-user&n=" + n);
			retrieve(new Intent(app, RetrieveAdService.class).putStringArrayListExtra("impr_param", impressions));
			final long queued = n;
			TestHost.waitFor(() -> LocalDatabase.getInstance(app).trackingEntryDao.count() == queued);
		}
		assertTrue(received("/impression").isEmpty());

		// Restoring the saved network info and running one retrieval must empty the queue and send
		// the impressions in queue order, n=1 before n=2.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		retrieve(new Intent(app, RetrieveAdService.class));
		assertEquals(0, LocalDatabase.getInstance(app).trackingEntryDao.count());
		List<String> sent = received("/impression");
		assertTrue(sent.get(0).endsWith("n=1") && sent.get(1).endsWith("n=2"));
	}

	/** Unlock-and-engage on the shown ad; returns the helper activity's intent after it ran. */
	private Intent engage() {
		// Unlocking with engagement must start LockScreenHelperActivity; building it runs its
		// follow-up, so the destination becomes the next started activity.
		screenOff().unlockAndEngage();
		TestHost.idle();
		Intent helper = shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreenHelperActivity.class.getName(), helper.getComponent().getClassName());
		Robolectric.buildActivity(LockScreenHelperActivity.class, helper).setup();
		TestHost.idle();
		return helper;
	}

	@Test
	public void aCreativeCutOffMidwayIsDownloadedAgain() {
		// The first retrieval receives truncated creatives; the second, with full responses, must
		// leave the 120-pixel image in place for screen off.
		AdServer.cutCreatives = true;
		retrieve(new Intent(app, RetrieveAdService.class));
		AdServer.cutCreatives = false;
		retrieve(new Intent(app, RetrieveAdService.class));

		assertEquals(120, shownImageWidth(screenOff()));
	}

	@Test
	public void engagingOpensTheDestinationWithTheAdIdAndSendsTheClickHit() throws Exception {
		retrieve(new Intent(app, RetrieveAdService.class));
		Intent helper = engage();

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The landing URL must embed the device's advertising id from AdendaGlobal, and the helper
		// intent's tracking URL targets /click, which the server must receive exactly once.
		assertTrue(opened.getDataString().startsWith(AdServer.BASE + "/landing?adId=" + AdendaGlobal.getGoogleAdId(app)));
		assertTrue(helper.getStringExtra("tracking_url_param").startsWith(AdServer.BASE + "/click"));
		TestHost.waitFor(() -> received("/click").size() == 1);
	}

	@Test
	public void aThirdPartyCampaignDestinationCarriesNoAdId() {
		// For a TPA campaign the landing URL must start with the adendaDP parameter rather than
		// the adId one.
		AdServer.campaignType = "TPA";
		retrieve(new Intent(app, RetrieveAdService.class));
		engage();

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertTrue(opened.getDataString().startsWith(AdServer.BASE + "/landing?adendaDP="));
	}

	@Test
	public void aFailedClickHitIsQueuedAndSentLater() throws Exception {
		retrieve(new Intent(app, RetrieveAdService.class));
		// With the server down, the click hit fails and must be queued as one tracking entry;
		// after a restart, one retrieval flushes it, leaving an empty queue and one /click request
		// received.
		AdServer.stop();
		engage();
		TestHost.waitFor(() -> LocalDatabase.getInstance(app).trackingEntryDao.count() == 1);

		AdServer.start();
		retrieve(new Intent(app, RetrieveAdService.class));
		assertEquals(0, LocalDatabase.getInstance(app).trackingEntryDao.count());
		assertEquals(1, received("/click").size());
	}

	@Test
	public void anHtmlAdIsShownInAWebView() {
		// An HTML payload must be loaded into the content fragment's WebView, with a base URL
		// under the server's landing path.
		AdServer.html = "<p>Ad</p>";
		retrieve(new Intent(app, RetrieveAdService.class));
		LockScreenAppActivity activity = screenOff();

		WebView web = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.custom_content_holder).getView();
		assertEquals("<p>Ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.startsWith(AdServer.BASE + "/landing"));
	}

	@Test
	public void theDominantColourSkipsOnlyGrayPixelsAndFallsBackToThem() {
		// Three gray pixels outnumber the single pixel of rgb(100, 105, 200), yet that colour must
		// win because gray pixels are skipped; once every pixel is gray nothing else remains, so
		// gray is returned.
		Bitmap image = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.rgb(100, 105, 200));
		image.setPixel(0, 0, Color.GRAY);
		image.setPixel(1, 0, Color.GRAY);
		image.setPixel(2, 0, Color.GRAY);
		assertEquals(Color.rgb(100, 105, 200), BitmapColorAnalyzer.dominantColor(image, 1, true));

		image.eraseColor(Color.GRAY);
		assertEquals(Color.GRAY, BitmapColorAnalyzer.dominantColor(image, 1, true));
	}
}
