/*
 * Picks the next lock screen ad and sends it to the lock screen by local broadcast. onHandleIntent
 * first sends or queues any impression URLs passed in the intent on the lockscreen executor. A
 * percentage roll then decides whether to show an ad, trying cached custom content first, then a
 * server ad, then the image bundled with the app. After that it flushes queued tracking entries
 * when connected and prunes caches at 14-day intervals. The static flags handlingIntent and adSent
 * are read by other code through the protected accessors, and impression responses are compared
 * with stored reward totals to notify the user of earned currency.
 */
package sdk.adenda.lockscreen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import sdk.adenda.data.AdendaContext;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.data.OptInsDao;
import sdk.adenda.data.local.CustomContent;
import sdk.adenda.data.local.CustomContentDao;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.data.local.TrackingEntry;
import sdk.adenda.data.local.UserReward;
import sdk.adenda.data.local.UserRewardsDao;
import sdk.adenda.model.AdPayload;
import sdk.adenda.model.VirtualCurrencyReward;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.ApiClient;
import sdk.adenda.modules.BundleTypeAdapter;
import sdk.adenda.modules.MultiprocessPreferences;

public class RetrieveAdService extends IntentService {

	/**
	 * Relative to the internal data path; the bundled asset ad and downloaded custom content
	 * images are both written here, so each write replaces the previous one.
	 */
	public final static String INTERNAL_AD_FILENAME = "latest_ad.jpg";

	/**
	 * Extra keys on the com.adenda.NEW_REWARD broadcast built in broadcastReward: the user id as a
	 * String and the reward amount as a long.
	 */
	public final static String USER_ID_BROADCAST_PARAM = "user_id_broadcast_param";

	public final static String USER_REWARD_BROADCAST_PARAM = "user_reward_broadcast_param";

	/**
	 * Key under which sendCustomContentAd nests parsed fragment extras inside the
	 * custom_content_params bundle.
	 */
	protected final static String CUSTOM_CONTENT_EXTRA_PARAMS = "custom_content_extra_param";

	/**
	 * Returned from onBind; LocalBinder declares no members, so a bound client gets no methods
	 * through it.
	 */
	private final IBinder binder = new LocalBinder();

	// Held for the service's life: a weak reference let any garbage collection drop the client,
	// and the ad request was then silently skipped.
	private ApiClient apiClient;

	/**
	 * Static so it is seen across service instances; set true when each intent starts and set
	 * false only in onDestroy, not when an intent finishes.
	 */
	private static boolean handlingIntent = false;

	/**
	 * Set by both broadcast helpers just before sending and cleared only by resetAdSent, so it
	 * tells whether any ad broadcast happened since the last reset.
	 */
	private static boolean adSent = false;

	protected static boolean getHandlingIntent() {
		return handlingIntent;
	}

	protected static void setHandlingIntent(boolean val) {
		handlingIntent = val;
	}

	protected static boolean getAdSent() {
		return adSent;
	}

	protected static void resetAdSent() {
		adSent = false;
	}

	public class LocalBinder extends Binder {

	}

	public RetrieveAdService() {
		super(RetrieveAdService.class.getSimpleName());

		// With redelivery the system restarts the service and redelivers the last intent if the
		// process dies mid-handling, so the same impressions can be handled again.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		setHandlingIntent(true);

		// Any status of zero or above counts as connected; only negative values mean offline.
		boolean connected = AdendaGlobal
				.getConnectivityStatus(getApplicationContext()) >= 0;

		ArrayList<String> impressionParams = intent
				.getStringArrayListExtra("impr_param");

		// Track impressions directly first
		if ((impressionParams != null) && !impressionParams.isEmpty()) {
			for (final String impression : impressionParams) {
				// Copied into a final local so the anonymous Runnable can capture it.
				final boolean isConnected = connected;

				// Each impression runs on the shared executor, so these calls may still be running
				// while the rest of this method continues; an entry queued late is left for a
				// later flush.
				LockscreenService.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// See if we need to add it to the tracking DB. True if
						// no connection or if failed to process URL
						boolean queueForLater = isConnected ? !processRewardUrl(impression)
								: true;

						if (queueForLater) {
							LocalDatabase
									.getInstance(getApplicationContext())
									.trackingEntryDao
									.insert(new TrackingEntry(null, impression, TrackingEntry.TYPE_IMPRESSION));
						}
					}
				});
			}
		}

		// Worked cases: nothing cached, ads enabled, connected and the fetch fails gives
		// tryUpdateAd and then the asset ad; offline with ads enabled gives the asset ad plus a
		// disconnected notification.
		if (shouldShowAd(this)) {
			// Check if custom content is ready first
			boolean adShown = showCachedAd(connected);

			final boolean adsEnabled = AdendaAgent
					.getEnableAds(getApplicationContext());

			// Set only when a server fetch was attempted and failed, so the fallback block below
			// shows the bundled ad.
			boolean tryUpdateAd = false;

			if (!adShown && !adsEnabled) {
				// Show user the default ad no matter if we have a connection or
				// not.
				showAssetAd();
			} else if (!adShown && adsEnabled && connected) {
				// Try to download and show ad from server if there's a
				// connection - might not completely succeed
				if (!fetchAndShowAd()) {
					tryUpdateAd = true;
				}
			}

			if (!adShown && (!connected || tryUpdateAd)) {
				// Show the default ad placed in the APK
				showAssetAd();

				if (!connected && adsEnabled) {
					LockscreenNotifications notifications = new LockscreenNotifications(
							getApplicationContext());
					notifications.notifyDisconnected();
				}
			}
		}

		// Runs after the ad choice so the ad request is not delayed by retrying queued tracking.
		if (connected) {
			flushPendingImpressions();
		}

		// Runs on every intent, whether or not an ad was shown.
		cleanupCacheIfDue();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		apiClient = new ApiClient("https://api.adserver.example");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * getAdendaRatio is treated as a percentage chance; a fresh Random is created per call.
	 */
	protected static boolean shouldShowAd(Context context) {
		int adspace = AdendaAgent.getAdendaRatio(context);
		Random rand = new Random();
		int randomInt = rand.nextInt(100);

		// nextInt(100) yields 0 to 99, so the ratio is a percentage: a ratio of 30 matches 30 of
		// the 100 values, 0 never shows and 100 always shows.
		return randomInt < adspace;
	}

	/**
	 * Looks up cached custom content rows for the current app id and broadcasts the first usable
	 * one. Once any row is found result is set to true, so the caller treats content as shown
	 * unless a branch below sets it false or returns early. Early returns when offline or on bad
	 * JSON skip the deletion at the end, so that row is tried again on the next intent.
	 */
	private boolean showCachedAd(boolean connected) {
		LocalDatabase ldb = LocalDatabase.getInstance(getApplicationContext());
		LazyList<CustomContent> query = ldb
				.customContentDao
				.queryBuilder()
				.where(CustomContentDao.Properties.App_id
						.eq(AdendaGlobal.getAppId(getApplicationContext())))
				.listLazy();
		boolean result = false;

		if (query.size() > 0) {
			CustomContent customObject = query.get(0);

			if (customObject != null) {
				String customText = customObject.getText();
				String customURL = customObject.getActionUri();
				int customizedContentType = customObject.getDisplayType();

				String customImpressionURL = null;

				// If customized content tracking is enabled, modify the
				// custom impression URL to include
				// the necessary parameters
				if (AdendaAgent.getEnableCustomContentTracking(
						getApplicationContext())) {
					// Built once for the first row's identifier and reused for whichever row is
					// finally shown.
					customImpressionURL = RetrieveAdService.buildTrackingUrl(
							getApplicationContext(),
							"https://api.adserver.example/api/v2/custom_content_impression",
							customObject.getCustomIdentifier());
				}

				result = true;

				// Rows of type TYPE_AD_REQUEST try a server ad first. Example with rows [request,
				// request, image]: both fetches fail, the index walks to row 2, its type ends the
				// loop and it is displayed below. If a fetch succeeds the loop exits with that
				// request row still current, so the deletion check applies to it.
				int contentIndex = 1;

				// Content of type 6 first tries an ad from the server, then
				// falls through to the next cached entry
				while (customizedContentType == AdendaAgent.TYPE_AD_REQUEST) {
					result = fetchAndShowAd();

					if (result) {
						break;
					}

					if (contentIndex < query.size()) {
						customObject = query.get(contentIndex);

						customText = customObject.getText();
						customURL = customObject.getActionUri();
						customizedContentType = customObject.getDisplayType();
					} else {
						break;
					}

					contentIndex++;
				}

				// Branches are tried in order: positive image resource id, image resource name,
				// image URI to download, HTML URI, video markup, then fragment text with JSON
				// extras.
				if (((customObject.getImgResId() != null)
						&& (customObject.getImgResId().intValue() > 0) && (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_VERTICAL)) || (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_HORIZONTAL)) {
					sendCustomContentAd(customImpressionURL, customURL,
							customObject.getImgResId(), null, customText, null,
							customizedContentType, customObject.getCustomIdentifier(), null);
					result = true;
				} else if ((customObject.getImgResName() != null)
						&& !customObject.getImgResName().isEmpty() && (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_VERTICAL) || (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_HORIZONTAL)) {
					sendCustomContentAd(customImpressionURL, customURL, null,
							customObject.getImgResName(), customText, null,
							customizedContentType, customObject.getCustomIdentifier(), null);
					result = true;
				} else if ((customObject.getImgUri() != null)
						&& !customObject.getImgUri().isEmpty() && (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_VERTICAL) || (customizedContentType ==
						AdendaAgent.TYPE_IMG_TXT_HORIZONTAL)) {
					// Returning here skips the deletion check, so content that needs the network
					// stays cached until a connected run.
					if (connected == false) {
						query.close();

						return false;
					}

					// On a failed download nothing is broadcast and result becomes false, but the
					// row still reaches the deletion check.
					result = downloadCreative(customObject.getImgUri(),
							INTERNAL_AD_FILENAME);

					if (result) {
						sendCustomContentAd(customImpressionURL, customURL,
								null, null, customText, null,
								customizedContentType, customObject.getCustomIdentifier(), null);
					}
				} else if ((customObject.getImgUri() != null)
						&& !customObject.getImgUri().isEmpty() && (customizedContentType ==
						AdendaAgent.TYPE_HTML)) {
					if (connected == false) {
						query.close();

						return false;
					}

					sendCustomContentAd(customImpressionURL, customURL, null,
							null, null, customObject.getImgUri(),
							customizedContentType, customObject.getCustomIdentifier(), null);

					result = true;
				} else if ((customObject.getImgUri() != null)
						&& !customObject.getImgUri().isEmpty() && (customizedContentType ==
						AdendaAgent.TYPE_VIDEO)) {
					if (connected == false) {
						query.close();

						return false;
					}

					// For video rows the imgUri field carries the markup itself, and imgResId is
					// passed through as the color value.
					String htmlCode = customObject.getImgUri();

					sendCustomContentAd(customImpressionURL, customURL,
							customObject.getImgResId(), null, null,
							htmlCode, customizedContentType,
							customObject.getCustomIdentifier(), null);

					result = true;
				} else if ((customText != null) && !customText.isEmpty() && ((customizedContentType ==
						AdendaAgent.TYPE_FRAGMENT) || (customizedContentType ==
						AdendaAgent.TYPE_NATIVE_FRAGMENT))) {
					// The adapter factory lets Gson turn the JSON stored in imgUri back into a
					// Bundle; a null or empty string leaves extras null.
					GsonBuilder builder = new GsonBuilder();

					builder.registerTypeAdapterFactory(BundleTypeAdapter.FACTORY);

					Gson gson = builder.create();

					Bundle extras = null;

					try {
						String strExtras = customObject.getImgUri();

						if ((strExtras != null) && !strExtras.isEmpty()) {
							extras = gson.fromJson(strExtras,
									Bundle.class);
						}

						sendCustomContentAd(customImpressionURL, customURL,
								null, null, customText, null,
								customizedContentType, customObject.getCustomIdentifier(), extras);

						result = true;
					} catch (JsonSyntaxException t) {
						query.close();

						return false;
					}
				}

				// Rows with the gtc flag false are removed after this use; rows with it true
				// remain and are shown again.
				if (customObject.getGtc() == false) {
					// Delete it from the DB
					ldb.customContentDao.deleteByKey(customObject.getId());
				}
			}
		}

		// The lazy list holds an open cursor, so each exit path closes it.
		query.close();

		return result;
	}

	/**
	 * Copies the bundled ad into INTERNAL_AD_FILENAME and broadcasts it with the package name in
	 * the referral slot and "ASSETS" as type. When the asset stream is null nothing is broadcast.
	 */
	private void showAssetAd() {
		AdendaGlobal appGlobal = new AdendaGlobal(getApplicationContext());
		InputStream baseAdStream = appGlobal.getLocalAdInputStream();

		if (baseAdStream != null) {
			saveStreamToFile(baseAdStream, INTERNAL_AD_FILENAME);

			String impressionTrackingURL = null;

			if (AdendaAgent.getEnableCustomContentTracking(
					getApplicationContext())) {
				impressionTrackingURL = RetrieveAdService.buildTrackingUrl(
						getApplicationContext(),
						"https://api.adserver.example/api/v2/custom_content_impression",
						"ASSETS");
			}

			AdParams newParams = new AdParams(INTERNAL_AD_FILENAME,
					getApplicationContext().getPackageName(),
					"ASSETS",
					(impressionTrackingURL != null) ? new ArrayList<String>(
							Arrays.asList(impressionTrackingURL)) : null, null);

			broadcastNewAd(getApplicationContext(), newParams);

			try {
				baseAdStream.close();
			} catch (IOException ex) {
				// We should not be throwing an exception here since the data
				// has already been written
			}
		}
	}

	/**
	 * Returns false only when a request was made and no valid payload came back. With no opt-in
	 * row buildAdRequestParams yields null, no request is made and the result is true. The return
	 * value of prepareAndSendAd does not affect the result.
	 */
	protected boolean fetchAndShowAd() {
		boolean errorOccurred = false;
		HashMap<String, String> adendaParams = buildAdRequestParams();

		if (adendaParams != null) {
			AdPayload ap = fetchValidAd(adendaParams);

			if (ap != null) {
				prepareAndSendAd(ap);
			} else {
				errorOccurred = true;
			}
		}

		return !errorOccurred;
	}

	@SuppressWarnings("deprecation")
	private String getCreativeUrl(AdPayload ap) {
		String creativeURL = null;

		if ((ap != null) && (ap.getComponents() != null) && (ap.getComponents().getImages() != null)) {
			// Choose the appropriately sized creative based on the device DPI
			WindowManager ws = (WindowManager) getSystemService(WINDOW_SERVICE);

			if (ws != null) {
				DisplayMetrics dMetrics = new DisplayMetrics();

				ws.getDefaultDisplay().getMetrics(dMetrics);

				switch (dMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW: // LDPI
					creativeURL = (ap.getComponents().getImages().getLdpi() == null) ? null : ap.getComponents()
							.getImages().getLdpi().getUrl();
					break;
				case DisplayMetrics.DENSITY_MEDIUM: // MDPI
					creativeURL = (ap.getComponents().getImages().getMdpi() == null) ? null : ap.getComponents()
							.getImages().getMdpi().getUrl();
					break;
				case DisplayMetrics.DENSITY_HIGH: // HDPI
					creativeURL = (ap.getComponents().getImages().getHdpi() == null) ? null : ap.getComponents()
							.getImages().getHdpi().getUrl();
					break;
				case DisplayMetrics.DENSITY_XHIGH: // XHDPI
					creativeURL = (ap.getComponents().getImages().getXhdpi() == null) ? null : ap.getComponents()
							.getImages().getXhdpi().getUrl();
					break;
				case DisplayMetrics.DENSITY_XXHIGH: // XXHDPI
					creativeURL = (ap.getComponents().getImages().getXhdpi() == null) ? null : ap.getComponents()
							.getImages().getXhdpi().getUrl();
					break;
				default:
					// Everything else we shall just assume it is XHDPI
					creativeURL = (ap.getComponents().getImages().getXhdpi() == null) ? null : ap.getComponents()
							.getImages().getXhdpi().getUrl();
					break;
				}
			}
		}

		return creativeURL;
	}

	/**
	 * Returns null when the database or the opt-in row is missing. Otherwise appId, userId, gender
	 * and dob are always present (empty strings when unknown), while location and adId are added
	 * only when available.
	 */
	private HashMap<String, String> buildAdRequestParams() {
		AdendaDatabase db = AdendaDatabase
				.getInstance(getApplicationContext());
		HashMap<String, String> adendaParams = null;

		if (db != null) {
			adendaParams = new HashMap<String, String>();

			// If we have an opt-in already, fetch it
			LazyList<OptIn> query = db.optInsDao.queryBuilder()
					.where(OptInsDao.Properties.App_id
							.eq(AdendaGlobal.getAppId(getApplicationContext())))
					.listLazy();

			if (query.size() < 1) {
				// There is no cache yet
				adendaParams = null;
			} else {
				OptIn cache = query.get(0);

				query.close();
				adendaParams.clear();

				String appid = cache.getAppId();
				String userid = cache.getUserId();

				adendaParams.put(
						"appId",
						((appid != null) && !appid.isEmpty()) ? cache.getAppId()
								: "");
				adendaParams.put(
						"userId",
						((userid != null) && !userid.isEmpty()) ? cache.getUserId()
								: "");
				adendaParams
						.put("gender", cache.getUserGender() != null ? cache.getUserGender() : "");
				adendaParams.put("dob", cache.getUserDob() != null ? cache.getUserDob() : "");

				// Set latitude and longitude
				float userLat = AdendaGlobal
						.getUserLatitude(getApplicationContext());
				float userLong = AdendaGlobal
						.getUserLongitude(getApplicationContext());

				// Example: (0, 0) is skipped as unset, (0, 10) is sent and (95, 10) is dropped as
				// out of range.
				if ((-90f <= userLat) && (userLat <= 90f) && (-180f <= userLong)
						&& (userLong <= 180f)) {
					// Don't send null island (0, 0)
					if ((userLat != 0f) || (userLong != 0f)) {
						adendaParams.put("latitude", String.valueOf(userLat));
						adendaParams.put("longitude", String.valueOf(userLong));
					}
				}

				// Set advertising ID (from Google Play)
				String googleAdId = AdendaGlobal
						.getGoogleAdId(getApplicationContext());

				if (googleAdId != null) {
					adendaParams.put("adId", googleAdId);
				}
			}
		}

		return adendaParams;
	}

	/**
	 * Returns null with no client, no response, no body or a non-200 status. A malformed body
	 * throws JsonSyntaxException from Gson, which fetchValidAd catches.
	 */
	private AdPayload requestAd(HashMap<String, String> adendaParams)
			throws MalformedURLException, IOException {
		// The client is cleared in onDestroy, so a null here means no request is made.
		if (apiClient == null) {
			return null;
		}

		ApiClient.ApiResponse response = apiClient.get("/api/v2/ad", adendaParams);
		AdPayload ap = null;

		if ((response == null) || (response.getBody() == null)) {
			return null;
		}
		if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}

		String jsonPayload = response.getBody();

		// If we get an ok response from the webserver, we have a
		// payload
		Gson gson = new Gson();

		ap = gson.fromJson(jsonPayload, AdPayload.class);

		return ap;
	}

	/**
	 * A payload counts as valid only when its status is exactly "success"; every caught exception
	 * collapses into a null result.
	 */
	private AdPayload fetchValidAd(HashMap<String, String> adendaParams) {
		AdPayload adPayload = null;

		try {
			adPayload = requestAd(adendaParams);

			if ((adPayload != null) && (adPayload.getStatus() != null) && adPayload.getStatus().contentEquals("success")) {
				return adPayload;
			}
		} catch (MalformedURLException ex) {

		} catch (IOException ex) {
			// Occurs when we cannot connect
		} catch (JsonSyntaxException ex) {
			// Occurs when we try to parse the server's response into a
			// JSON object
		}

		return null;
	}

	/**
	 * Needs at least a creative URL or a tracking URL, otherwise returns false with no broadcast.
	 * A creative is stored under creatives in the internal data path, downloaded only if not
	 * already there, and the broadcast carries its relative path, referral URL, type, beacons,
	 * tracking URL and HTML.
	 */
	private boolean prepareAndSendAd(AdPayload adPayload) {
		// Choose the appropriately sized creative based on the device DPI
		String creativeURL = getCreativeUrl(adPayload);
		String trackingURL = null;

		if ((adPayload.getComponents() != null) && (adPayload.getComponents().getTrackingUrl() != null)) {
			trackingURL = adPayload.getComponents().getTrackingUrl();
		}

		if (((creativeURL != null) && !creativeURL.isEmpty())
				|| (trackingURL != null) && !trackingURL.isEmpty()) {
			String fileLocation = null;

			if ((creativeURL != null) && !creativeURL.isEmpty()) {
				Uri creativeUri = Uri.parse(creativeURL);
				// The raw query is appended without its question mark, so a path ending in ad.jpg
				// with query v=2 gives the filename ad.jpgv=2, keeping different query versions
				// apart.
				String creativeFilenameQS = creativeUri.getQuery();
				String creativeFilename = creativeUri.getLastPathSegment();

				if (creativeFilenameQS != null) {
					creativeFilename += creativeFilenameQS;
				}

				// Keep the relative path within 127 characters
				int fullLength = 127 - "creatives".length() - 1;

				// Save the file locally using the filename from the URL
				if (creativeFilename.length() > fullLength) {
					creativeFilename = creativeFilename.substring(
							creativeFilename.length() - fullLength,
							creativeFilename.length());
				}

				String baseFileLocation = "creatives";
				fileLocation = baseFileLocation + File.separator
						+ creativeFilename;

				File checkFile = new File(AdendaContext.getInternalDataPath()
						+ File.separator + fileLocation);
				File creativesDir = new File(AdendaContext.getInternalDataPath()
						+ File.separator + baseFileLocation);

				// The creative must be stored inside the creatives folder
				if (!isWithinDirectory(creativesDir, checkFile)) {
					return false;
				}

				// A creative already on disk is reused without downloading it again. A download
				// that fails midway deletes its partial file, so any file at that path is complete.
				if (!checkFile.exists()) {
					if (!downloadCreative(creativeURL, fileLocation)) {
						return false;
					}
				}

				AdendaDatabase.logAccess(getApplicationContext(), fileLocation);
			}

			String packageName = null;

			if (adPayload != null) {
				// The payload type fills the package name slot of AdParams and also gates the adId
				// append below.
				packageName = adPayload.getType();
			}

			List<String> impressionUrls = null;

			if ((adPayload != null) && (adPayload.getComponents() != null)
					&& (adPayload.getComponents().getBeacons() != null)) {
				impressionUrls = adPayload.getComponents().getBeacons();
			}

			String referralURL = null;

			if ((adPayload != null) && (adPayload.getDestination() != null)) {
				referralURL = adPayload.getDestination().getUrl();

				// Get Google ad ID
				String adId = AdendaGlobal
						.getGoogleAdId(getApplicationContext());

				// Append the Google ad ID to the referral URL
				if ((packageName != null) && !packageName.contentEquals("TPA")
						&& (adId != null)) {
					Uri referralUri = Uri.parse(referralURL);

					referralUri = referralUri.buildUpon()
							.appendQueryParameter("adId", adId).build();

					referralURL = referralUri.toString();
				}
			}

			// fileLocation is null when only a tracking URL was present, so receivers get no image
			// path.
			AdParams newParams = new AdParams(fileLocation, referralURL,
					packageName, (impressionUrls != null) ? new ArrayList<String>(
							impressionUrls) : null, trackingURL);
			newParams.setHtml(adPayload.getComponents() != null ? adPayload.getComponents().getHtml() : null);

			RetrieveAdService.broadcastNewAd(getApplicationContext(), newParams);

			return true;
		}

		return false;
	}

	/**
	 * The trailing separator stops a sibling such as creatives2 from passing the prefix test, and
	 * the base folder itself does not count as inside. Any IOException while resolving paths
	 * rejects the file.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			return filePath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Returns true only when the whole body was written to the file; a non-2xx response makes
	 * getInputStream throw IOException and the method return false.
	 */
	private boolean downloadCreative(String creativeURL, String fileLocation) {
		InputStream urlStream = null;

		try {
			URL url = new URL(creativeURL);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			if (urlConn == null) {
				return false;
			}

			urlConn.setRequestMethod("GET");
			// Only reads are limited to 10 seconds; a SocketTimeoutException then returns false.
			urlConn.setReadTimeout(10000);
			urlConn.connect();

			urlStream = urlConn.getInputStream();

			if (!saveStreamToFile(urlStream, fileLocation)) {
				new File(AdendaContext.getInternalDataPath(), fileLocation).delete();
				return false;
			}
		} catch (SocketTimeoutException ex) {
			return false;
		} catch (IOException ex) {
			// If we get this far, this means that the ad could not be
			// retrieved
			return false;
		} finally {
			if (urlStream != null) {
				try {
					urlStream.close();
				} catch (IOException ex) {
					// We should not be throwing an exception here since the
					// data has already been written
				}
			}
		}

		return true;
	}

	/**
	 * Creates missing parent folders and overwrites any existing file, copying in 64 KiB chunks
	 * until read reports end of stream. Returns false on a null stream or any I/O error.
	 */
	private boolean saveStreamToFile(InputStream inputStream, String fileName) {
		FileOutputStream myOutput = null;

		try {
			File file = new File(AdendaContext.getInternalDataPath(), fileName);

			// Ensure the directory exists
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// Open the new file for writing into
			myOutput = new FileOutputStream(file);

			// Create a buffer to copy to
			byte[] buffer = new byte[65536];
			int size;

			// Copy the file to the buffer using the buffer
			if ((inputStream != null) && (myOutput != null)) {
				while ((size = inputStream.read(buffer)) > 0) {
					myOutput.write(buffer, 0, size);
				}
			} else {
				return false;
			}
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		} finally {
			if (myOutput != null) {
				try {
					myOutput.close();
				} catch (IOException ex) {
				}
			}
		}

		return true;
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get it;
	 * custom_content_type -1 marks a server or asset ad rather than custom content.
	 */
	protected static void broadcastNewAd(Context context, AdParams params) {
		// Notify the lockscreen service that the ad is ready to be posted in
		// the lock screen
		Intent broadcastIntent = new Intent("com.adenda.NEW_AD");

		broadcastIntent.setPackage(context.getPackageName());
		broadcastIntent.putExtra("ad_params_param", params);
		broadcastIntent.putExtra("custom_content_type", -1);
		broadcastIntent.putExtra("app_id_broadcast_param",
				AdendaGlobal.getAppId(context));
		RetrieveAdService.adSent = true;

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
	}

	/**
	 * The impression URL is always wrapped in a one-element list, so that element is null when
	 * tracking is off. A color is stored only when positive, and image name, HTML and identifier
	 * only when non-empty.
	 */
	private void sendCustomContentAd(String impressionURL, String adClickedURI,
			Integer colorToShow, String imageLocation, String customText,
			String htmlContent, int customizedContentType, String customID, Bundle extras) {
		// Send custom advertisement to the lock screen
		AdParams newParams = new AdParams(null, adClickedURI, null,
				new ArrayList<String>(Arrays.asList(impressionURL)), null);

		Bundle extraBundle = new Bundle();

		if ((colorToShow != null) && (colorToShow.intValue() > 0)) {
			extraBundle.putInt("custom_img_parma",
					colorToShow.intValue());
		}

		if ((imageLocation != null) && !imageLocation.isEmpty()) {
			extraBundle.putString("custom_img_res_name",
					imageLocation);
		}

		extraBundle.putString("custom_txt_param",
				customText);
		extraBundle.putInt("custom_content_type",
				customizedContentType);

		if ((htmlContent != null) && !htmlContent.isEmpty()) {
			extraBundle.putString("custom_content_url",
					htmlContent);
		}

		if ((customID != null) && !customID.isEmpty()) {
			extraBundle.putString("custom_content_identifier",
					customID);
		}

		if (extras != null) {
			extraBundle.putBundle(CUSTOM_CONTENT_EXTRA_PARAMS, extras);
		}

		broadcastNewAdWithBundle(getApplicationContext(), newParams,
				extraBundle);
	}

	/**
	 * Unlike broadcastNewAd it sets no top-level custom_content_type; the type travels inside the
	 * custom_content_params bundle instead.
	 */
	protected static void broadcastNewAdWithBundle(Context context,
			AdParams newParams, Bundle extraBundle) {
		// Notify the lockscreen service that the ad is ready to be posted in
		// the lock screen
		Intent broadcastIntent = new Intent("com.adenda.NEW_AD");

		broadcastIntent.setPackage(context.getPackageName());
		broadcastIntent.putExtra("ad_params_param", newParams);
		broadcastIntent.putExtra("app_id_broadcast_param",
				AdendaGlobal.getAppId(context));
		broadcastIntent.putExtra("custom_content_params",
				extraBundle);
		RetrieveAdService.adSent = true;

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
	}

	/**
	 * Uses Context.sendBroadcast limited to this package rather than the local manager, so
	 * receivers registered in other processes of the app can get it.
	 */
	private void broadcastReward(final String appid, final String userid,
			final long rewardAmount) {
		// Notify listeners of the newly earned reward
		Intent broadcastIntent = new Intent("com.adenda.NEW_REWARD");

		broadcastIntent.setPackage(getApplicationContext().getPackageName());
		broadcastIntent.putExtra("app_id_broadcast_param",
				appid);
		broadcastIntent.putExtra(USER_ID_BROADCAST_PARAM, userid);
		broadcastIntent.putExtra(USER_REWARD_BROADCAST_PARAM, rewardAmount);

		sendBroadcast(broadcastIntent);
	}

	/**
	 * True means the URL is handled and can be dropped; false means keep it for retry. Reward
	 * example: a stored total of 100 and a response of 130 stores 130, then notifies and
	 * broadcasts 30. On the very first complete reward response only the first-time flag is
	 * cleared; with no stored row the total is still inserted, but with an existing row it is not
	 * updated.
	 */
	private boolean processRewardUrl(String impressionUrl) {
		// Open the impression URL
		int statusCode = -1;

		try {
			ApiClient.ApiResponse response = ApiClient.fetch(impressionUrl, null);

			if (response == null) {
				return false;
			}
			if (response.getBody() == null) {
				return false;
			}

			statusCode = response.getStatusCode();

			if (statusCode != HttpURLConnection.HTTP_OK) {
				return false;
			}

			String jsonResponse = response.getBody();

			Gson gson = new Gson();
			VirtualCurrencyReward vcUpdate = gson.fromJson(jsonResponse,
					VirtualCurrencyReward.class);

			// A body that parses to null, such as an empty one, still counts as handled.
			if (vcUpdate == null) {
				return true;
			}

			final String currencyName = vcUpdate.getVirtualCurrencyName();
			final String userid = vcUpdate.getUserId();
			final String appid = vcUpdate.getAppId();

			// Responses lacking currency name, user id or app id count as tracked with no reward.
			if ((currencyName != null) && (userid != null) && (appid != null)) {
				Context context = this;
				MultiprocessPreferences.MultiprocessSharedPreferences sharedPrefs = MultiprocessPreferences
						.getDefaultSharedPreferences(context);
				boolean firstTimeReward = sharedPrefs.getBoolean(
						"first_time_reward", true);

				LazyList<UserReward> query = LocalDatabase
						.getInstance(getApplicationContext())
						.userRewardsDao
						.queryBuilder()
						.where(UserRewardsDao.Properties.Appid.eq(appid),
								UserRewardsDao.Properties.Userid.eq(userid),
								UserRewardsDao.Properties.Virtualcurrencyname
										.eq(currencyName)).listLazy();

				if ((query != null) && (query.size() <= 0)) {
					LocalDatabase
							.getInstance(getApplicationContext())
							.userRewardsDao
							.insert(new UserReward(null, vcUpdate.getAppId(),
									vcUpdate.getUserId(), vcUpdate
											.getVirtualCurrencyName(), Long.valueOf(vcUpdate
											.getTotalAmountEarned())));

					long totalAmountEarned = vcUpdate.getTotalAmountEarned();

					if ((totalAmountEarned > 0) && !firstTimeReward) {
						LockscreenNotifications notifications = new LockscreenNotifications(
								getApplicationContext());

						notifications.notifyCurrencyEarned(currencyName,
								totalAmountEarned);
						broadcastReward(appid, userid, totalAmountEarned);
					} else if (firstTimeReward) {
						sharedPrefs
								.edit()
								.putBoolean(
										"first_time_reward",
										false).commit();
					}
				} else if ((query != null) && (query.size() > 0)) {
					// Get the last value in the list - should correspond with
					// most recent entry
					int queryIdx = query.size() - 1;
					UserReward oldRewards = query.get(queryIdx);

					// Calculate the differences between the new and previous
					// amounts (reward for current time frame)
					long rewardDiff = vcUpdate.getTotalAmountEarned()
							- oldRewards.getTotalAmountEarned();

					if ((rewardDiff > 0) && !firstTimeReward) {
						oldRewards.setTotalAmountEarned(Long.valueOf(vcUpdate
								.getTotalAmountEarned()));

						LocalDatabase.getInstance(getApplicationContext())
								.userRewardsDao.update(oldRewards);

						LockscreenNotifications notifications = new LockscreenNotifications(
								getApplicationContext());

						notifications
								.notifyCurrencyEarned(currencyName, rewardDiff);
						broadcastReward(appid, userid, rewardDiff);
					} else if (firstTimeReward) {
						sharedPrefs
								.edit()
								.putBoolean(
										"first_time_reward",
										false).commit();
					}
				}

				query.close();

				return true;
			} else {
				return true;
			}
		} catch (FileNotFoundException ex) {
			// Not found: consider the impression processed
			return true;
		} catch (IOException ex) {
			// Consider the impression tracked only if the server answered
			// with OK
			return (statusCode == HttpURLConnection.HTTP_OK);
		} catch (JsonSyntaxException ex) {
			// If the response from the server does not contain the correct
			// parameters, consider the
			// impression as tracked (error on the server side)
			return (statusCode == HttpURLConnection.HTTP_OK);
		}
	}

	/**
	 * Clears the shared handling flag and drops the client, so a later requestAd on this instance
	 * returns null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		setHandlingIntent(false);

		apiClient = null;
	}

	/**
	 * Returns null when the base URL is empty, the database or opt-in row is missing, or MD5 is
	 * unavailable. The timestamp is formatted once, to the minute with a numeric zone offset such
	 * as 14:05+0100, and the same string goes both into date_performed and into the md5 of
	 * appId:userId:date:appKey.
	 */
	protected static String buildTrackingUrl(Context context,
			String baseUrl, String customIdentifier) {
		if ((baseUrl == null) || baseUrl.isEmpty()) {
			return null;
		}

		AdendaDatabase db = AdendaDatabase.getInstance(context);

		if (db == null) {
			return null;
		}

		Uri.Builder impressionURLBuilder = Uri.parse(baseUrl).buildUpon();

		String appId = AdendaGlobal.getAppId(context);

		impressionURLBuilder.appendQueryParameter("appId", appId);

		String appKey = AdendaGlobal.getAppKey(context);

		LazyList<OptIn> query = db.optInsDao.queryBuilder()
				.where(OptInsDao.Properties.App_id.eq(AdendaGlobal.getAppId(context)))
				.listLazy();

		if (query.size() < 1) {
			// There is no cache yet
			return null;
		}

		OptIn cache = query.get(0);

		query.close();

		String userId = cache.getUserId();

		impressionURLBuilder.appendQueryParameter("userId", userId);

		if ((customIdentifier == null) || customIdentifier.isEmpty()) {
			impressionURLBuilder.appendQueryParameter("custom_identifier",
					context.getPackageName());
		} else {
			impressionURLBuilder.appendQueryParameter("custom_identifier",
					customIdentifier);
		}

		// Time stamp of the impression
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mmZ", Locale.US);
		String datePerformed = dateFormat.format(new Date());

		impressionURLBuilder.appendQueryParameter("date_performed", datePerformed);

		// Calculate md5 hash using format: md5(appId:userId:dateTimePerformed:appKey)
		try {
			String md5Uses = appId + ":" + userId +	":" + datePerformed + ":" + appKey;

			md5Uses = AdendaGlobal.getMD5Hash(md5Uses);

			if (md5Uses != null) {
				// Set md5 parameter
				impressionURLBuilder.appendQueryParameter("md5", md5Uses);
			}
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}

		return impressionURLBuilder.build().toString();
	}

	/**
	 * Sends stored impression and click entries in the order the query returns them and stops at
	 * the first failure. Example: [impression ok, click fails, impression] deletes only the first;
	 * the failed entry and everything after it stay queued. Entries of other types are skipped and
	 * kept.
	 */
	private void flushPendingImpressions() {
		List<TrackingEntry> allTracking = LocalDatabase
				.getInstance(getApplicationContext()).trackingEntryDao
				.queryBuilder().list();
		List<TrackingEntry> successTracking = new ArrayList<TrackingEntry>();
		boolean success = false;

		for (int i = 0; i < allTracking.size(); ++i) {
			TrackingEntry te = allTracking.get(i);

			if (te == null) {
				continue;
			}

			if (te.getType() == TrackingEntry.TYPE_IMPRESSION) {
				// Process remaining impressions
				success = processRewardUrl(te.getUrl());

				if (!success) {
					break;
				} else {
					successTracking.add(te);
				}
			} else if (te.getType() == TrackingEntry.TYPE_CLICK) {
				// Try to send the impressions before removing them from the db
				success = false;

				try {
					ApiClient.ApiResponse response = ApiClient.fetch(te.getUrl(), null);

					if (response != null) {
						if (response.getBody() != null) {
							if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
								success = true;
								successTracking.add(te);
							}
						}
					}
				} catch (IOException ex) {
					// Don't need to handle here. Will be handled if success is
					// false
				} finally {
					// A break in finally leaves the for loop, so an IOException or non-200
					// response ends the whole flush.
					if (!success) {
						break;
					}
				}
			}
		}

		// Remove successfully sent impression data
		LocalDatabase.getInstance(getApplicationContext())
				.trackingEntryDao.deleteInTx(successTracking);
	}

	/**
	 * The first run deletes creative files older than 14 days and records the time. Later runs,
	 * once more than 1209600000 ms (14 days of 86400000 ms) have passed, clear expired database
	 * records instead of scanning files, then record the new time.
	 */
	private void cleanupCacheIfDue() {
		Context context = this;
		MultiprocessPreferences.MultiprocessSharedPreferences sharedPreferences = MultiprocessPreferences
				.getDefaultSharedPreferences(context);
		long lastCacheCleanupUnixTime = sharedPreferences.getLong(
				"last_cache_cleanup", -1);

		if (lastCacheCleanupUnixTime < 0) {
			// We've never cleaned it before
			// Delete files in the creative cache that is older than 14 days
			String creativeDirectoryPath = AdendaContext
					.getInternalDataPath()
					+ File.separator
					+ "creatives";

			deleteStaleFiles(new File(creativeDirectoryPath));

			// Update last cache cleanup preference
			sharedPreferences.edit()
					.putLong("last_cache_cleanup", System.currentTimeMillis())
					.commit();
		} else if ((System.currentTimeMillis() - lastCacheCleanupUnixTime) > 1209600000L) {
			AdendaDatabase.clearExpiredRecords(getApplicationContext());

			// Update last cache cleanup preference
			sharedPreferences.edit()
					.putLong("last_cache_cleanup", System.currentTimeMillis())
					.commit();
		}
	}

	/**
	 * Checks only direct children, not subfolders; a child folder older than 14 days is removed
	 * only if File.delete succeeds on it, which needs it to be empty.
	 */
	private void deleteStaleFiles(File filePath) {
		if (filePath.isDirectory()) {
			for (File childFile : filePath.listFiles()) {
				// Files older than 14 days will be deleted
				if ((System.currentTimeMillis() - childFile.lastModified()) > 1209600000L) {
					childFile.delete();
				}
			}
		}
	}
}
