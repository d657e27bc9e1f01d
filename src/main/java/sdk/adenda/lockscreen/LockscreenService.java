/*
 * Keeps the lock-screen machinery running as a started and bound service. Each start command
 * re-registers the receiver when needed, resets content on first launch, and either starts
 * RetrieveAdService or re-broadcasts content saved in the "sdk.adenda.receiverstatus" preferences.
 * When foreground mode is off, a handler loop keeps re-arming an AlarmManager restart while the
 * user is opted in. Bound clients send messages through the Messenger to the same handler type to
 * toggle lock-screen visibility or request content. The static running flag, foreground flag and
 * executor are shared by every instance in the process and reset in onDestroy.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.greenrobot.dao.query.LazyList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.modules.MultiprocessPreferences;
import sdk.adenda.modules.SharedPreferencesHelper;

public class LockscreenService extends Service {
    /**
     * Set at the end of onStartCommand and cleared in onDestroy; lets an alarm restart skip full
     * startup while the service is alive.
     */
    private static boolean serviceRunning = false;
    private static boolean foregroundEnabled;
    /**
     * Created lazily; after onDestroy nulls it, the next getExecutor call builds a new pool.
     */
    private static ExecutorService executor;

    AdendaReceiver receiver;

    /**
     * The handler holds only a weak reference, so queued messages do not keep a destroyed service
     * alive; once it is collected, messages fall to the default handling.
     */
    final Messenger messenger = new Messenger(new ServiceHandler(new WeakReference<LockscreenService>(this)));

    /** Runs this service's one restart-alarm check loop, which onDestroy ends. */
    final ServiceHandler alarmHandler = new ServiceHandler(new WeakReference<LockscreenService>(this));

    /**
     * Synchronized so two threads calling first cannot create two pools.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        return executor;
    }

    public LockscreenService() {

    }

    @Override
    public IBinder onBind (Intent arg0) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate () {
        super.onCreate();
        this.receiver = new AdendaReceiver();

        foregroundEnabled = AdendaAgent.getEnableForegroundService(this);

        // Only a non-foreground service starts the restart watchdog.
        if (!foregroundEnabled) {
            scheduleAlarmRestart();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Alarm restart path: opted out stops the service; still running only re-arms the
        // watchdog; not running (a new process) falls through to full startup.
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            if (!AdendaAgent.isOptedIn(this.getApplicationContext())) {
                this.stopSelf();
                return START_NOT_STICKY;
            } else if (serviceRunning) {
                scheduleAlarmRestart();
                return START_STICKY;
            }
        }

        // A keep-alive start leaves visibility and receiver registration alone; a null intent, as
        // on a sticky restart, takes the full path.
        if (intent == null || !intent.getBooleanExtra("keep_alive_param", false)) {
            receiver.setLockscreenVisible(this, false);
            scheduleReceiverAlarm();
        }

        // Defaults to true until setFirstLaunch(false) stores the key.
        boolean isFirstLaunch = isFirstLaunch(this);
        if (isFirstLaunch) {
            AdendaReceiver.resetContentState(this);
        }

        // content stored from an earlier retrieval
        Bundle nextData = SharedPreferencesHelper.getInstance(this, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE).get("last_next_custom_content_params", Bundle.class);
        AdParams nextAdParams = SharedPreferencesHelper.getInstance(this, "sdk.adenda.receiverstatus", Context.MODE_PRIVATE).get("last_next_ad_params", AdParams.class);
        // Needs the new-content flag and either stored value; then the stored content is
        // rebroadcast instead of starting RetrieveAdService.
        boolean offlineMode = receiver.hasNewContent(this) && (nextData != null || nextAdParams != null);

        // Example: no retrieval in progress and no offline content starts RetrieveAdService and
        // forwards any non-empty impr_param list; with a retrieval running and no offline content,
        // nothing is started.
        if (!RetrieveAdService.getHandlingIntent() && !offlineMode) {
            Intent it = new Intent(getApplicationContext(), RetrieveAdService.class);
            if (intent != null) {
                ArrayList<String> skipContentIdList = intent.getStringArrayListExtra("impr_param");
                if (skipContentIdList != null && !skipContentIdList.isEmpty()) {
                    it.putStringArrayListExtra("impr_param", skipContentIdList);
                }
            }
            startService(it);
        } else if (offlineMode) {
            // we already have new content: broadcast the stored data again
            if (nextData != null) {
                // The stored bundle takes priority; nextAdParams may be null here.
                RetrieveAdService.broadcastNewAdWithBundle(getApplicationContext(), nextAdParams, nextData);
            } else if (nextAdParams != null) {
                RetrieveAdService.broadcastNewAd(getApplicationContext(), nextAdParams);
            }
            // Cleared so the same stored content is not broadcast twice.
            AdendaReceiver.clearNextContent(this);
        }

        if (foregroundEnabled && Build.VERSION.SDK_INT >= 19) {
            startForeground(LockscreenNotifications.getAlarmType(), LockscreenNotifications.buildActiveNotification(this));
        }

        serviceRunning = true;

        return Service.START_STICKY;
    }

    /**
     * Receivers are registered with the opt-in count narrowed to int; nothing is registered when
     * the database is unavailable.
     */
    private void scheduleReceiverAlarm () {
        AdendaDatabase adendaDb = AdendaDatabase.getInstance(this);
        if ( adendaDb != null) {
            long optInCount = adendaDb.optInsDao.count();
            AdendaReceiver.registerReceivers(this, receiver, (int) optInCount);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // An IllegalArgumentException during unregistration is logged instead of failing
            // onDestroy.
            unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Could not unregister receiver!");
            e.printStackTrace();
        }
        if (foregroundEnabled && Build.VERSION.SDK_INT >= 19) {
            stopForeground(true);
        }

        serviceRunning = false;
        // Stops the watchdog loop; an alarm already set with AlarmManager is not cancelled and can
        // still restart the service later.
        alarmHandler.removeMessages(0);

        super.onDestroy();

        if (executor != null) {
            // shutdown lets queued tasks finish but rejects new ones.
            executor.shutdown();
        }
        executor = null;
    }

    private void scheduleAlarmRestart () {
        // restart the service if it gets destroyed while the user is still opted in
        if (AdendaAgent.isOptedIn(this.getApplicationContext()) && Build.VERSION.SDK_INT >= 19) {
            // Removing any pending check first keeps only one loop running.
            alarmHandler.removeMessages(0);
            Message msg = alarmHandler.obtainMessage();
            msg.what = 0;
            msg.sendToTarget();
        }
    }

    static class ServiceHandler extends Handler {
        WeakReference<LockscreenService> serviceRef;

        public ServiceHandler (WeakReference<LockscreenService> ref) {
            serviceRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef == null || serviceRef.get() == null) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                // Each check sets the alarm five minutes ahead and repeats two minutes later,
                // replacing the equal PendingIntent's alarm: checks at 0 and 2 minutes move the
                // alarm from 5 to 7, so it fires only once the checks stop. Opting out ends the
                // loop.
                case 0:
                    if (AdendaAgent.isOptedIn(serviceRef.get().getApplicationContext())) {
                        Intent it = new Intent(serviceRef.get().getApplicationContext(), LockscreenService.class);
                        it.putExtra("ALARM_RESTART_SERVICE_DIED", true);
                        AlarmManager alarmManager = (AlarmManager) serviceRef.get().getSystemService(Context.ALARM_SERVICE);
                        PendingIntent operation = PendingIntent.getService(serviceRef.get().getApplicationContext(), 0, it, 0);

                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (1000L * 60 * 5), operation);
                        // reschedule this check periodically
                        sendEmptyMessageDelayed(0, (1000L * 60 * 2));
                    }
                    break;
                case 1:
                    // Any non-zero arg1 means visible.
                    boolean lockscreenVisible = msg.arg1 != 0;
                    serviceRef.get().receiver.setLockscreenVisible(serviceRef.get(), lockscreenVisible);
                    break;
                case 2:
                    // Requests content only when no retrieval is running, no ad was already sent
                    // and no unused new content exists; the handling flag is set before starting
                    // to block duplicates.
                    if (!RetrieveAdService.getHandlingIntent() && !RetrieveAdService.getAdSent() && !serviceRef.get().receiver.hasNewContent(serviceRef.get())) {
                        RetrieveAdService.setHandlingIntent(true);
                        serviceRef.get().startService(new Intent(serviceRef.get(), RetrieveAdService.class));
                    }
                    break;
                case 3:
                    // Forced refresh: clears the new-content flag and starts retrieval
                    // unconditionally.
                    RetrieveAdService.setHandlingIntent(true);
                    serviceRef.get().receiver.setNewContentAvailable(serviceRef.get(), false);
                    serviceRef.get().startService(new Intent(serviceRef.get(), RetrieveAdService.class));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Sends each opted-in package a descending priority, starting at localStartIndex and wrapping.
     * Example with three opt-ins and start 1: index 1 gets 2, index 2 gets 1, index 0 gets 0. A
     * negative or out-of-range start sends nothing.
     */
    public static void adjustPriority (Context context, int localStartIndex) {
        if (localStartIndex >= 0) {
            // find all opt-ins
            AdendaDatabase adDb = AdendaDatabase.getInstance(context);
            if (adDb != null) {
                LazyList<OptIn> optIns = adDb.optInsDao.queryBuilder().listLazyUncached();
                if (optIns.size() >= 0 && localStartIndex < optIns.size()) {
                    int currentPrio = optIns.size() - 1;
                    int counter = 0;
                    int index = localStartIndex;
                    while (counter < optIns.size()) {
                        // currentPrio starts at size - 1 and drops once per pass, so within the
                        // counter bound it stays between 0 and size - 1.
                        if (currentPrio < 0 || currentPrio > optIns.size()) {
                            // stop adjusting and log an error
                            Log.e(LockscreenService.class.getSimpleName(), "Could not update prioirty!");
                            break;
                        }

                        String appPackage = optIns.get(index).getAppPackage();
                        Intent it = new Intent("com.adenda.ADJUST_PRIORITY");
                        it.putExtra("broadcast_app_package_param", appPackage);
                        // Restricts delivery to that one app's receivers.
                        it.setPackage(appPackage);
                        it.putExtra("broadcast_priority_param", currentPrio--);

                        context.sendBroadcast(it);

                        if (index < optIns.size() - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                        counter++;
                    }
                }
                // Closes the lazy list's cursor whether or not broadcasts were sent.
                optIns.close();
            }
        }
    }

    private static boolean isFirstLaunch(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getBoolean("FIRST_LOCKSCREEN_LAUNCH", true);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        // commit writes synchronously, so the value is stored before this returns.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_LOCKSCREEN_LAUNCH", firstLaunch).commit();
    }
}
