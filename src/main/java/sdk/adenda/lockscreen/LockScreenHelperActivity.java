/*
 * Hosts a short-lived activity that dismisses the keyguard, then either launches an action intent
 * once the device is unlocked or just waits for the unlock and closes. onCreate reads three intent
 * extras, and a runnable posted to the content view sets RESULT_OK and picks one of two paths.
 * Both paths poll KeyguardManager on a background AsyncTask until input is no longer restricted,
 * the screen turns off or the thread is interrupted. They then finish on the UI thread and fire
 * the tracking URL. A tracking request that throws, returns no response or body, or returns a
 * non-200 status is stored as a click TrackingEntry.
 */
package sdk.adenda.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.net.HttpURLConnection;

import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.data.local.TrackingEntry;
import sdk.adenda.modules.ApiClient;

public class LockScreenHelperActivity extends Activity {
    Intent actionIntent;
    boolean followAction;
    String trackingUrl;

    public LockScreenHelperActivity() {

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the system to dismiss the keyguard for this window; when the user still has to
        // unlock, the polling loops below wait for it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (getIntent() != null) {
            actionIntent = getIntent().getParcelableExtra("action_uri_param");
            trackingUrl = getIntent().getStringExtra("tracking_url_param");
            followAction = getIntent().getBooleanExtra("follow_action_param", false);
        }

        View view = this.findViewById(android.R.id.content);

        // Runs only on first creation, so a recreated activity does not launch the action or start
        // a second wait loop.
        if (view != null && savedInstanceState == null) {
            view.post (new Runnable() {
                @Override
                public void run () {
                    // set activity's intent to return to Keyguard
                    if (getParent() != null) {
                        // The original intent is returned as the result to both the parent and
                        // this activity.
                        getParent().setResult(RESULT_OK, getIntent());
                    }
                    setResult(RESULT_OK, getIntent());

                    // launch the action if there is one
                    if (followAction && actionIntent != null) {
                        // The application context is passed because this activity finishes in
                        // onFinished while launchAction may still start the intent and send
                        // tracking.
                        launchAction(getApplicationContext(), actionIntent, trackingUrl, new OnFinishListener() {
                            @Override
                            public void onFinished () {
                                finish();
                            }
                        });
                    } else {
                        waitForUnlockAndFinish();
                    }
                }
            });
        }
    }

    /**
     * A null intent does nothing: no start, no listener call, no tracking. The intent passed to
     * execute is unused; the captured parameter is used instead.
     */
    protected static void launchAction (final Context context, final Intent intent, final String trackingUrl, final OnFinishListener listener) {
        if (intent != null) {
            new AsyncTask <Intent, Void, Void>() {
                @Override
                protected Void doInBackground (Intent... params) {
                    Void result = null;

                    KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // Polls every 10 ms and stops on unlock, screen off or interrupt;
                    // onPostExecute runs in each case.
                    while (manager.inKeyguardRestrictedInputMode()) {
                        try {
                            Thread.sleep(10);
                            if (!AdendaReceiver.isScreenOn()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            Log.e(LockScreenHelperActivity.class.getSimpleName(), e.getLocalizedMessage());
                            e.printStackTrace();
                            break;
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Void result) {
                    boolean actionValid = false;

                    if (intent != null) {
                        // An intent is started only with an explicit component or a non-empty
                        // action; for example, an intent with only a data URI is skipped, but the
                        // listener and tracking still run.
                        if (intent.getComponent() != null || (intent.getAction() != null && !intent.getAction().isEmpty())) {
                            actionValid = true;
                        }
                    } else {
                        actionValid = false;
                    }

                    // now we only start the activity if (a) we have a valid intent and (b) it's an intent with a component or action defined
                    if (intent != null && actionValid) {
                        context.startActivity(intent);
                    }

                    if (listener != null) {
                        listener.onFinished();
                    }

                    // Tracking is sent after the listener call, whether or not the intent was
                    // started.
                    if (trackingUrl != null && !trackingUrl.isEmpty()) {
                        sendExtraTrack(context, trackingUrl);
                    }
                }
            }.execute(intent);
        }
    }

    /**
     * Performs the request on a background thread; each failure case stores the URL as a
     * TYPE_CLICK entry with a null id.
     */
    private static void sendExtraTrack(final Context context, final String trackingUrl) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Void result = null;

                try {
                    ApiClient.ApiResponse response = ApiClient.fetch(trackingUrl, null);
                    if (response != null && response.getBody() != null) {
                        int responseCode = response.getStatusCode();
                        // A 200 response with a body stores nothing; a non-null response with a
                        // null body is stored whatever its code.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            LocalDatabase.getInstance(context).trackingEntryDao.insert(new TrackingEntry(null, trackingUrl, TrackingEntry.TYPE_CLICK));
                            Log.e("Adenda Extra Track", "FAILED: returned " + responseCode);
                        }
                    } else {
                        LocalDatabase.getInstance(context).trackingEntryDao.insert(new TrackingEntry(null, trackingUrl, TrackingEntry.TYPE_CLICK));
                        Log.e("Adenda Extra Track", "Null response retrived from tracking URL!");
                    }
                } catch (IOException e) {
                    LocalDatabase.getInstance(context).trackingEntryDao.insert(new TrackingEntry(null, trackingUrl, TrackingEntry.TYPE_CLICK));
                    Log.e("Adenda Extra Track", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IO Exception!");
                    e.printStackTrace();
                }

                return result;
            }
        }.execute();
    }

    /**
     * Uses the same unlock poll at a 100 ms interval, then finishes this activity and sends
     * tracking with the application context.
     */
    protected void waitForUnlockAndFinish () {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Void result = null;

                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                while (manager.inKeyguardRestrictedInputMode()) {
                    try {
                        Thread.sleep(100);
                        if (!AdendaReceiver.isScreenOn()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.e(LockScreenHelperActivity.class.getSimpleName(), e.getLocalizedMessage());
                        e.printStackTrace();
                        break;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute (Void result) {
                finish();
                if (trackingUrl != null && !trackingUrl.isEmpty()) {
                    sendExtraTrack(getApplicationContext(), trackingUrl);
                }
            }
        }.execute();
    }

    /**
     * Called on the UI thread from onPostExecute after the attempt to start the action.
     */
    public interface OnFinishListener {
        public void onFinished();
    }
}
