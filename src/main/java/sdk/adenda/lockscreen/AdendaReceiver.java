/*
 * Decides what the device shows each time the screen turns off, and keeps the lockscreen and
 * opt-in state in step with other broadcasts. On screen-off it picks one of four actions: launch
 * LockScreenAppActivity with queued content, fall back to bundled asset images, re-show the last
 * lockscreen component, or ask RetrieveAdService for more content. NEW_AD queues the next content,
 * and SCREEN_STATUS reports whether the lockscreen is showing. Package and opt-out broadcasts
 * delete opt-in rows, while boot or self-update restarts LockscreenService. The visible, launching
 * and new-content flags live in fields and are also written to the "sdk.adenda.receiverstatus"
 * preferences, next to the stored next and displayed content params.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.greenrobot.dao.query.LazyList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import sdk.adenda.data.AdendaContext;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.data.OptInsDao;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.SharedPreferencesHelper;
import sdk.adenda.widget.AdendaButtonHelper;

public class AdendaReceiver extends BroadcastReceiver {
    public static final String NEW_REWARD_INTENT_FILTER = "com.adenda.NEW_REWARD";
    public static final String OPT_OUT_INTENT_FILTER = "com.adenda.OPT_OUT";
    public static final String OPT_OUT_EXTERNAL_APP_INTENT_FILTER = "com.adenda.OPT_OUT_EXTERNAL_APP";
    /**
     * Extra key naming the target package; most handlers below act only when it equals this app's
     * own package name.
     */
    public static final String BROADCAST_APP_PACKAGE_PARAM = "broadcast_app_package_param";
    public static final int TYPE_INTERNET_NONE = 0;
    public static final int TYPE_INTERNET_WIFI = 1;
    public static final int TYPE_INTERNET_MOBILE = 2;
    /**
     * Extra key for the custom-content Bundle, shared by NEW_AD broadcasts and the intent sent to
     * the lockscreen activity.
     */
    protected static final String CUSTOM_CONTENT_PARAMS = "custom_content_params";
    /**
     * Static, so every receiver instance sees the same value; it starts true, is flipped only by
     * the screen on/off broadcasts, and lets NEW_AD launch at once only while the screen is off.
     */
    private static boolean screenOn = true;

    /**
     * Params of the next content to show: set by NEW_AD, restored from preferences on screen-off,
     * or built for assets mode, then passed to the lockscreen activity.
     */
    private AdParams lastAdParams;
    /**
     * Consumed by launchLockscreen, which sets it back to null after attaching it, so one bundle
     * is shown at most once.
     */
    private Bundle customContentParams;
    /**
     * Kept after sending so a USER_PRESENT broadcast can cancel a launch that has not yet become
     * visible.
     */
    private PendingIntent lockscreenIntent;
    private Boolean lockscreenVisible = false;
    /**
     * Three states: -1 means not yet read, so hasNewContent loads it from preferences; 0 means
     * none pending; 1 means content is queued.
     */
    private Integer newContentState = -1;
    /**
     * True from the moment launchLockscreen fires until SCREEN_STATUS reports the lockscreen
     * visible; it stops a second screen-off from launching again.
     */
    private Boolean launchingLockscreen = false;

    @SuppressLint("InlinedApi")
    protected boolean isLockscreenVisible(Context context) {
        synchronized (lockscreenVisible) {
            return lockscreenVisible;
        }
    }

    @SuppressLint("InlinedApi")
    protected void setLockscreenVisible(Context context, boolean value) {
        synchronized (lockscreenVisible) {
            lockscreenVisible = value;
            // commit() writes synchronously, so the stored flag is current before onReceive
            // returns.
            context.getSharedPreferences("sdk.adenda.receiverstatus", 0).edit().putBoolean("is_lockscreen_visible", value).commit();
            if (value) {
                setLaunchingLockscreen(context, false);
            }
            else {
                clearDisplayedContent(context);
            }
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isLaunchingLockscreen(Context context) {
        synchronized (launchingLockscreen) {
            return launchingLockscreen;
        }
    }

    @SuppressLint("InlinedApi")
    private void setLaunchingLockscreen(Context context, boolean value) {
        synchronized (launchingLockscreen) {
            launchingLockscreen = value;
            context.getSharedPreferences("sdk.adenda.receiverstatus", 0).edit().putBoolean("is_launching_lockscreen", value).commit();
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
        // Reused by the screen-off and NEW_AD branches to hold whether a launch or refresh is
        // allowed.
        boolean launchLockscreen = false;
        // Without storage or permissions, opening the database announces this app opted out; an
        // announcement received then is not answered with another, or the two would loop.
        boolean announcement = intent.getAction().equals(OPT_OUT_EXTERNAL_APP_INTENT_FILTER);
        // Every other action opens the database, but getInstance may still give null, which is why
        // each use below is guarded.
        AdendaDatabase adendaDatabase = announcement && !(AdendaContext.isInitialized() && AdendaContext.hasRequiredPermissions(context)) ? null : AdendaDatabase.getInstance(context);

        // Screen Off/On
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;

            boolean currentAppId = isCurrentAppId(context);
            // A launch needs three things: no lockscreen showing, none being launched, and this
            // app holding the active app index.
            boolean canLaunchLockscreen = !(isLockscreenVisible(context) || isLaunchingLockscreen(context)) && currentAppId;
            boolean canRunAssetsMode = RetrieveAdService.shouldShowAd(context);

            // New content is pending but not held in memory: restore the pending next content
            if (hasNewContent(context) && customContentParams == null && lastAdParams == null) {
                // These keys are written by the NEW_AD branch, so content queued before this
                // instance existed can still be shown.
                customContentParams = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE).get("last_next_custom_content_params", Bundle.class);
                lastAdParams = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE).get("last_next_ad_params", AdParams.class);
            }
            // New content ready
            if (hasNewContent(context) && canLaunchLockscreen && canRunAssetsMode) {
                launchLockscreen(context, false);
            }
            // New content not available && assets mode available
            // Only run Assets mode if Assets folder exists and contains files
            else if (!hasNewContent(context) && canLaunchLockscreen && canRunAssetsMode) {
                // Check if Assets folder exists and contains files
                boolean assetsImagesValid = false;
                String[] arrFiles;
                // Assets mode is used only when the asset image folder lists at least one file; an
                // IOException or a missing AssetManager counts as empty.
                String subPath = AdendaGlobal.getAssetImgSubFolder();
                AssetManager adendaAssets = context.getAssets();
                if (adendaAssets != null) {
                    try {
                        arrFiles = adendaAssets.list(subPath);
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IO exception!");
                        e.printStackTrace();
                        arrFiles = null;
                    }
                } else {
                    arrFiles = null;
                }
                if (arrFiles != null && arrFiles.length > 0) {
                    assetsImagesValid = true;
                }
                if (assetsImagesValid) {
                    // An impression tracking URL is attached only when custom content tracking is
                    // enabled; otherwise the list is null.
                    ArrayList<String> assetsImpURLs = AdendaAgent.getEnableCustomContentTracking(context) ? new ArrayList<String>(
                            Arrays.asList(
                                    RetrieveAdService.buildTrackingUrl(context,
                                            "https://api.lockscreen.example/api/v2/custom_content_impression",
                                            "ASSETS"))) : null;
                    // The "ASSETS" marker params replace lastAdParams, and the launch runs with
                    // stopgapMode true.
                    lastAdParams = new AdParams(null, context.getPackageName(), "ASSETS", assetsImpURLs, null);
                    launchLockscreen(context, true);
                } else if (adendaDatabase != null) {
                    // With no content and no asset images, nothing is launched and the database's
                    // active app index is moved on with nextAppIndex instead.
                    adendaDatabase.nextAppIndex();
                }
            }
            // Can't run custom content or Assets mode. Relaunch the last lock screen component
            else if (!canLaunchLockscreen && currentAppId) {
                Intent mainIntent = new Intent(context, LockScreenAppActivity.class);
                // The class name stored by launchLockscreen is used; if none was stored, the
                // default LockScreenAppActivity is started.
                String lastLSEClassName = context.getSharedPreferences("sdk.adenda.receiverstatus", 0).getString("last_lockscreen_component", null);
                if (lastLSEClassName != null)
                    mainIntent.setClassName(context.getPackageName(), lastLSEClassName);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(mainIntent);
            }

            // Refresh content
            launchLockscreen = canLaunchLockscreen && !isLaunchingLockscreen(context);
            // New content is requested only when none is queued and RetrieveAdService is neither
            // handling an intent nor holding an already-sent ad.
            if (!hasNewContent(context) && launchLockscreen && !RetrieveAdService.getHandlingIntent() && !RetrieveAdService.getAdSent()) {
                context.startService(new Intent(context, RetrieveAdService.class));
            }

        }

        // Screen Off/On
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }
        // New Ad in Queue
        else if (intent.getAction().equals("com.adenda.NEW_AD")) {
            // Content addressed to another app id is ignored, but the ad-sent marker below is
            // still reset.
            if (intent.getStringExtra("app_id_broadcast_param").contentEquals(AdendaGlobal.getAppId(context))) {
                // The flag and both params are persisted so a later screen-off can restore them,
                // even in another receiver instance.
                setNewContentAvailable(context, true);
                lastAdParams = intent.getParcelableExtra("ad_params_param");
                customContentParams = intent.getBundleExtra(CUSTOM_CONTENT_PARAMS);
                SharedPreferencesHelper prefsHelper = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE);
                prefsHelper.put("last_next_custom_content_params", customContentParams);
                prefsHelper.put("last_next_ad_params", lastAdParams);
                prefsHelper.commit();
                // Content that arrives while the screen is already off is shown at once, unless a
                // lockscreen is visible or another app is active.
                launchLockscreen = !screenOn && !isLockscreenVisible(context) && isCurrentAppId(context);

                // Launch lockscreen experience
                if (launchLockscreen) {
                    launchLockscreen(context, false);
                }
            }
            // Runs for every NEW_AD, matched or not, so RetrieveAdService can send again.
            RetrieveAdService.resetAdSent();
        }
        else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
            boolean isOptedIn = AdendaAgent.isOptedIn(context);
            Log.e(getClass().getSimpleName(), "OPTED_IN_STATE:" + isOptedIn);
            // After a reboot the lockscreen service is restarted only for an opted-in user.
            if (isOptedIn) {
                context.startService(new Intent(context, LockscreenService.class));
            }
        }
        // A package with an opt-in was uninstalled
        else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String packageId = null;
            Uri data = intent.getData();
            if (data != null) {
                packageId = data.getSchemeSpecificPart();
            }
            // An uninstall that is part of an update sets EXTRA_REPLACING, and the opt-in is then
            // kept.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            boolean removed = false;
            if (adendaDatabase != null) {
                // Counts the opt-in rows for the package; with no database the count is skipped
                // and nothing is removed.
                long optInCount = adendaDatabase.optInsDao.queryBuilder().where(OptInsDao.Properties.App_package.eq(packageId)).count();
                removed = optInCount > 0L;
            }
            // Remove the opt-in of the uninstalled package
            if (!replacing && removed) {
                removeOptIn(context, packageId);
            }
        }
        // If LockScreen SDK App is being updated, restart client LockScreen SDK Service
        else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            String packageId = null;
            Uri data = intent.getData();
            if (data != null) {
                packageId = data.getSchemeSpecificPart();
            }
            boolean replacingSDK = false;
            // Only an update of this app's own package restarts the service, because the action
            // fires for every package replaced.
            if (packageId != null && packageId.contentEquals(context.getPackageName())) {
                replacingSDK = true;
            }
            // Start LockScreen Service if opted in
            if (replacingSDK && AdendaAgent.isOptedIn(context)) {
                context.startService(new Intent(context, LockscreenService.class));
            }
        }
        // Opt-out of Adenda a single app
        else if (intent.getAction().equals(OPT_OUT_INTENT_FILTER)) {
            String packageParam = intent.getStringExtra(BROADCAST_APP_PACKAGE_PARAM);
            // The opt-out is applied only when the broadcast names this app's package.
            if (packageParam != null && packageParam.contentEquals(context.getPackageName())) {
                AdendaButtonHelper.optOutOfApp(context);
            }
        }
        // Remove the opt-in of an external app
        else if (intent.getAction().equals(OPT_OUT_EXTERNAL_APP_INTENT_FILTER)) {
            String packageParam = intent.getStringExtra(BROADCAST_APP_PACKAGE_PARAM);
            boolean removed = false;
            if (adendaDatabase != null) {
                // When the database was skipped for lack of setup or permissions, no opt-in is
                // removed and no further announcement is made.
                long optInCount = adendaDatabase.optInsDao.queryBuilder().where(OptInsDao.Properties.App_package.eq(packageParam)).count();
                removed = optInCount > 0L;
            }
            if (removed) {
                removeOptIn(context, packageParam);
            }
        }
        // Adjust Receiver priority
        else if (intent.getAction().equals("com.adenda.ADJUST_PRIORITY")) {
            String packageParam = intent.getStringExtra(BROADCAST_APP_PACKAGE_PARAM);
            if (packageParam != null && packageParam.contentEquals(context.getPackageName())) {
                // The new priority comes from the extra and defaults to 0.
                updateReceiverPriority(context, this, intent.getIntExtra("broadcast_priority_param", 0));
            }
        }
        // LockScreen app visibility changed
        else if (intent.getAction().equals("com.adenda.SCREEN_STATUS")) {
            String packageParam = intent.getStringExtra(BROADCAST_APP_PACKAGE_PARAM);
            if (packageParam != null && packageParam.contentEquals(context.getPackageName())) {
                // A missing extra counts as not visible, which also clears the stored displayed
                // content.
                setLockscreenVisible(context, intent.getBooleanExtra("screen_status_param", false));
            }
        }
        // External app sends intent to turn on lockscreen service
        else if (intent.getAction().equals("com.adenda.START_LOCKSCREEN_SERVICE")) {
            String packageParam = intent.getStringExtra(BROADCAST_APP_PACKAGE_PARAM);
            if (packageParam != null && packageParam.contentEquals(context.getPackageName())) {
                Intent startServiceIntent = new Intent(context, LockscreenService.class);
                // The service is started with keep_alive_param set; impression URLs are forwarded
                // only when the list is non-empty.
                startServiceIntent.putExtra("keep_alive_param", true);
                ArrayList<String> imprURLs = intent.getStringArrayListExtra("impr_param");
                if (imprURLs != null && !imprURLs.isEmpty()) {
                    startServiceIntent.putStringArrayListExtra("impr_param", imprURLs);
                }
                context.startService(startServiceIntent);
            }
        }
        // When the next custom Content or Ad is ready and the screen is off and the phone is locked,
        // but the user unlocks the phone before the Lock Screen launches, prevent the Lock Screen from launching.
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            boolean isLaunchingLockscreen = isLaunchingLockscreen(context);
            boolean isLockscreenVisible = isLockscreenVisible(context);
            // A cancel happens only when a launch is pending, nothing is yet visible, and a
            // PendingIntent exists to cancel.
            if (isLaunchingLockscreen && !isLockscreenVisible && lockscreenIntent != null) {
                lockscreenIntent.cancel();
            }
        }
    }

    /**
     * Deletes only the first matching opt-in row, then calls wrapAppIndex so the active index
     * stays within the remaining rows.
     */
    private void removeOptIn(Context context, String packageId) {
        AdendaDatabase adendaDatabase = AdendaDatabase.getInstance(context);
        if (adendaDatabase != null) {
            LazyList<OptIn> optIns = adendaDatabase.optInsDao.queryBuilder().where(OptInsDao.Properties.App_package.eq(packageId)).listLazyUncached();
            if (optIns != null && !optIns.isEmpty()) {
                adendaDatabase.optInsDao.delete(optIns.get(0));
                adendaDatabase.wrapAppIndex();
            }
            optIns.close();
        }
    }

    // Does the app id at the active app index match this app's id?
    private boolean isCurrentAppId(Context context) {
        // Returns false when the database is unavailable or no app id is stored for the active
        // index.
        boolean isCurrentAppId = false;
        AdendaDatabase adendaDatabase = AdendaDatabase.getInstance(context);
        if (adendaDatabase != null) {
            String appId = AdendaDatabase.getAppId(context, adendaDatabase.getActiveAppIndex());
            if (appId == null) {
                Log.e(getClass().getSimpleName(), "COULD NOT RETRIEVE APPID. THIS SHOULD NEVER HAPPEN!");
            } else {
                isCurrentAppId = appId.contentEquals(AdendaGlobal.getAppId(context));
            }
        }
        return isCurrentAppId;
    }

    // Returns true if screen is turned on
    public static boolean isScreenOn() {
        return screenOn;
    }

    @SuppressLint("InlinedApi")
    protected void setNewContentAvailable(Context context, boolean value) {
        // The field is updated along with the stored flag, so later hasNewContent calls on this
        // instance skip the preferences read.
        newContentState = value ? 1 : 0;
        context.getSharedPreferences("sdk.adenda.receiverstatus", 0).edit().putBoolean("is_new_content_available", value).commit();
    }

    @SuppressLint("InlinedApi")
    public boolean hasNewContent(Context context) {
        // Reads the stored flag only on the first call; later calls return the cached value until
        // setNewContentAvailable changes it.
        if (newContentState < 0)
            newContentState = context.getSharedPreferences("sdk.adenda.receiverstatus", 0).getBoolean("is_new_content_available", false) ? 1 : 0;
        return newContentState > 0;
    }

    @SuppressLint("InlinedApi")
    private void launchLockscreen(Context context, boolean stopgapMode) {
        // Check to make sure user is not already on the phone
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // During an active call nothing is launched, and the new-content flag stays set, so the
        // next screen-off tries again.
        if (telephonyManager == null || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            // Mark as launching so that a second screen-off does not launch another lockscreen
            setLaunchingLockscreen(context, true);

            Intent intent = new Intent(context, LockScreenAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("ad_params_param", lastAdParams);
            intent.putExtra("stopgap_mode_param", stopgapMode);
            if (customContentParams != null) {
                intent.putExtra(CUSTOM_CONTENT_PARAMS, customContentParams);
                // For TYPE_NATIVE_FRAGMENT content, custom_txt_param names an activity class in
                // this package that is launched instead of LockScreenAppActivity.
                int customContentType = customContentParams.getInt("custom_content_type", AdendaAgent.TYPE_NONE);
                if (customContentType == AdendaAgent.TYPE_NATIVE_FRAGMENT) {
                    String launchActivityClassName = customContentParams.getString("custom_txt_param");
                    if (launchActivityClassName != null && !launchActivityClassName.isEmpty()) {
                        intent.setClassName(context.getPackageName(), launchActivityClassName);
                    }
                }
                customContentParams = null;
            }
            // Records the launched class so the relaunch branch of the screen-off handler can
            // bring the same component back.
            context.getSharedPreferences("sdk.adenda.receiverstatus", 0).edit().putString("last_lockscreen_component", intent.getComponent().getClassName()).commit();
            SharedPreferencesHelper prefsHelper = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE);
            // The displayed params are read from the intent, because customContentParams was just
            // set to null.
            prefsHelper.put("last_displayed_custom_content_params", intent.getBundleExtra(CUSTOM_CONTENT_PARAMS));
            prefsHelper.put("last_displayed_ad_params", lastAdParams);
            prefsHelper.commit();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each launch; keeping it lets USER_PRESENT cancel it.
            lockscreenIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                lockscreenIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Launching Lock Screen Cancelled!");
                e.printStackTrace();
            }
            // The flag is cleared even if sending was canceled, so the same content is not
            // launched again on the next screen-off.
            setNewContentAvailable(context, false);
            LockscreenService.setFirstLaunch(context, false);
        }
    }

    /**
     * The receiver must be removed from both the system and the local broadcast manager before
     * re-registering, or it would receive each broadcast twice.
     */
    public static void updateReceiverPriority(Context context, AdendaReceiver receiver, int priority) {
        context.unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        registerReceivers(context, receiver, priority);
    }

    /**
     * Only the screen-off filter uses the priority; USER_PRESENT is added to it. NEW_AD is
     * registered with LocalBroadcastManager, so it is received only from within this process.
     */
    public static void registerReceivers(Context context, AdendaReceiver receiver, int priority) {
        // Register Screen Off
        IntentFilter screenOffFilter = AdendaGlobal.getScreenOffIntentFilter(priority);
        screenOffFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, screenOffFilter);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter("com.adenda.NEW_AD"));
        // Register new reward
        context.registerReceiver(receiver, new IntentFilter(NEW_REWARD_INTENT_FILTER));
        // Register opt out
        context.registerReceiver(receiver, new IntentFilter(OPT_OUT_INTENT_FILTER));
        // Register external opt out
        context.registerReceiver(receiver, new IntentFilter(OPT_OUT_EXTERNAL_APP_INTENT_FILTER));
        // Register adjust Receiver priority
        context.registerReceiver(receiver, new IntentFilter("com.adenda.ADJUST_PRIORITY"));
        // Register lock screen status
        context.registerReceiver(receiver, new IntentFilter("com.adenda.SCREEN_STATUS"));
        // Register external app starting LockScreen Service
        context.registerReceiver(receiver, new IntentFilter("com.adenda.START_LOCKSCREEN_SERVICE"));
    }

    /**
     * Clear the active, lockscreen-displayed ad params.
     * @param context The Context to use.
     */
    protected static void clearDisplayedContent(Context context) {
        SharedPreferencesHelper prefsHelper = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE);
        prefsHelper.put("last_displayed_custom_content_params", (Object) null);
        prefsHelper.put("last_displayed_ad_params", (Object) null);
        prefsHelper.commit();
    }

    /**
     * Clear the next, idle ad params.
     * @param context The Context to use.
     */
    protected static void clearNextContent(Context context) {
        SharedPreferencesHelper prefsHelper = SharedPreferencesHelper.getInstance(context, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE);
        prefsHelper.put("last_next_custom_content_params", (Object) null);
        prefsHelper.put("last_next_ad_params", (Object) null);
        prefsHelper.commit();
    }

    /**
     * Clear all internal pending ad params. Used to completely reset these internal stores.
     * @param context The Context to use.
     */
    protected static void resetContentState(Context context) {
        // Clears both the next and the displayed params, resets the ad-sent marker and writes the
        // stored new-content flag directly, since a static method has no instance field to update.
        AdendaReceiver.clearNextContent(context);
        AdendaReceiver.clearDisplayedContent(context);
        RetrieveAdService.resetAdSent();
        context.getSharedPreferences("sdk.adenda.receiverstatus", 0).edit().putBoolean("is_new_content_available", false).commit();
    }
}
