/*
 * Shows a switch that reflects whether the user is opted into the lock screen and toggles it on
 * click. refreshState asks AdendaButtonHelper for the current state and sets the checked state,
 * optedIn and errorMessage. A click checks permissions, then handleToggle picks an error dialog, a
 * confirmation dialog, or a direct start or stop. A LockscreenToggleCallback updates the switch
 * around each start or stop and forwards events to the optional AdendaButtonCallback. When focus
 * returns or the switch becomes visible, recheckState silently toggles if lock screen availability
 * has changed. Clicks and toggles cast the context to Activity, so the switch must live in one.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import sdk.adenda.data.AdendaContext;
import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdendaGlobal;

public class AdendaSwitch extends Switch implements View.OnClickListener {

    /**
     * This callback can be used for rendering UI changes. e.g. show spinning wheel while processing
     * Also can be used for animation
     */
    private AdendaButtonCallback callback;

    /**
     * True from a click until the next focus-gain recheck has run, so recheckState can tell a
     * fresh click apart from a plain return to the window.
     */
    private boolean clickPending;
    private boolean permissionsGranted;
    private boolean optedIn;
    /**
     * The value from the last refreshState; recheckState compares it with a new reading to detect
     * a change.
     */
    private boolean lockscreenAvailable;
    protected Context context;
    private String errorMessage;

    /**
     * Both default to true when read from XML attributes, but the one-argument constructor skips
     * readAttributes and leaves them false.
     */
    private boolean confirmOptOut;
    private boolean confirmOptIn;

    public void setAdendaCallback(AdendaButtonCallback callback) {
        this.callback = callback;
    }

    private void init(Context context) {

        // The switch is its own click listener, so onClick is what routes taps into the opt-in
        // flow.
        this.setOnClickListener(this);

        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshState();
    }

    public AdendaSwitch(Context context) {
        super(context);
        init(context);
    }

    public AdendaSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init(context);
    }

    public AdendaSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init(context);
    }

    /**
     * Read widget attributes
     */
    private void readAttributes(AttributeSet attrs) {

        // A missing attribute means a confirmation dialog is shown, because both defaults are
        // true.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.sdk_adenda_button);
        this.confirmOptOut = a.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_out, true);
        this.confirmOptIn = a.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_in, true);

        // done with the TypedArray object, so recycle it
        a.recycle();
    }

    private void refreshState() {

        // Skipped in the layout editor's edit mode, where the SDK state cannot be queried.
        if (!isInEditMode()) {

            this.lockscreenAvailable = AdendaContext.isInitialized() && AdendaContext.hasRequiredPermissions( context );

            int state = AdendaButtonHelper.initializeState(context);

            // A bad app ID only records the message; the checked state stays as it was, and
            // handleToggle later shows the message on an opt-in attempt.
            if (state == AdendaButtonHelper.ERROR_BAD_APP_ID) {
                errorMessage = "App Id not defined!";
                Log.e(getClass().getSimpleName(), errorMessage);
            } else if (state == AdendaButtonHelper.ERROR_NO_STORAGE) {
                // no external storage
                errorMessage = getResources().getString(R.string.error_no_external_storage);

                optedIn = false;
                setChecked(false);
                Log.e(getClass().getSimpleName(), errorMessage);
            } else if (state < 0) {
                setText("Error!");
                setEnabled(false);
                optedIn = false;
                setChecked(false);
            } else if (state == AdendaButtonHelper.OPTED_IN_STATE) {
                setChecked(true);
                optedIn = true;
                errorMessage = null;
            } else {
                setChecked(false);
                optedIn = false;
                errorMessage = null;
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean focusGained) {
        super.onWindowFocusChanged(focusGained);

        if (focusGained) {

            this.jumpDrawablesToCurrentState();

            // Posted so the recheck runs after the focus change finishes; clickPending is cleared
            // only after recheckState has used it.
            this.post(new Runnable() {

                @Override
                public void run() {
                    recheckState();
                    clickPending = false;
                }
            });
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            recheckState();
        }
    }

    private void recheckState() {

        // Snapshot taken before refreshState overwrites lockscreenAvailable.
        boolean currentPaState = this.lockscreenAvailable;
        this.refreshState();

        // paAvailable change - could be due to permission onclick, just toggle automatically
        if (currentPaState == !this.lockscreenAvailable) {
            // turn on/off
            handleToggle(optedIn, false, false, true);
        } else if (!currentPaState && !this.lockscreenAvailable && clickPending) {

            // Still unavailable after a click, so the user is asked for the missing permissions
            // instead of toggling.
            AdendaButtonHelper.displayPermissionsNeededDialog(context);
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {

        // bail out below API level 9
        if (Build.VERSION.SDK_INT < 9) {

            // Below API level 9 no toggle happens; a warning dialog is shown instead.
            AdendaButtonHelper.launchApiWarningDialog((Activity) context);

        } else {

            // Marked before the permission check so a later focus regain can show the permissions
            // dialog if the check fails.
            clickPending = true;

            // activity context can be used for starting service etc
            permissionsGranted = AdendaButtonHelper.checkPermissions((Activity) context);

            // only toggle if there is no permissions issues or you can turn off notification
            if (optedIn || permissionsGranted) {
                // Opting out is allowed even without permissions; opting in needs them.
                this.toggleLockscreen();
            }
        }
    }


    private void toggleLockscreen() {
        handleToggle(optedIn, confirmOptIn, confirmOptOut, false);
    }

    private void handleToggle(boolean optedIn, boolean confirmOptIn, boolean confirmOptOut, boolean opposite) {

        AdendaButtonHelper.LockscreenLaunchCallback callback;

        // User clicks use the shared non-silent callback, while automatic toggles from
        // recheckState get a silent one with no toast.
        if (!opposite) {
            callback = this.launchCallback;
        } else {
            callback = new LockscreenToggleCallback(true);
        }

        // An error blocks only opting in; Retry just reruns refreshState and does not toggle.
        if (!optedIn && errorMessage != null && !errorMessage.isEmpty()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK", null);
            alertDialogBuilder.setNegativeButton("Retry", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshState();
                }
            });

            alertDialogBuilder.show();

        } else if (!optedIn && confirmOptIn) {
            // Each branch depends on optedIn, so a single call either starts or stops, never both.
            AdendaButtonHelper.launchStartLockscreenConfirmDialog((Activity) context, callback);
        } else if (!optedIn) {
            startLockscreen(callback);
        } else if (optedIn && confirmOptOut) {
            AdendaButtonHelper.launchStopLockscreenConfirmDialog((Activity) context, callback);
        } else if (optedIn) {
            stopLockscreen(callback);
        }
    }

    /**
     * Start lockscreen
     */
    public void startLockscreen(AdendaButtonHelper.LockscreenLaunchCallback callback) {
        // Requires an Activity context; any other context fails at this cast.
        AdendaButtonHelper.startLockscreen((Activity) context, callback);
    }

    /**
     * Stop lockscreen
     */
    public void stopLockscreen(AdendaButtonHelper.LockscreenLaunchCallback callback) {
        AdendaButtonHelper.stopLockscreen((Activity) context, callback);
    }

    public boolean isOptedIn() {
        return optedIn;
    }

    /**
     * Names inside resolve callback to the outer AdendaButtonCallback field, not to the helper
     * callback, so forwarding works only if setAdendaCallback was called.
     */
    class LockscreenToggleCallback extends AdendaButtonHelper.LockscreenLaunchCallback {

        boolean silent;

        public LockscreenToggleCallback(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreStartLockscreen() {

            // prevent users from double launching the app if they don't want it to
            setEnabled(false);

            if (callback != null) {
                callback.onPreOptIn();
            }
        }

        @Override
        protected void onPostStartLockscreen() {

            setEnabled(true);
            setChecked(true);
            optedIn = true;
            String applicationName = AdendaGlobal.getApplicationName(context);

            // only display message if not silent op
            if (!silent) {
                String s = "Sucessfully opted into " + applicationName + " lock screen";
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }

            if (callback != null) {
                callback.onPostOptIn();
            }
        }

        @Override
        protected void onFailedStartLockscreen() {
            // A failed start turns the switch back on for input and unchecked; optedIn is not
            // changed.
            setEnabled(true);
            setChecked(false);
        }

        @Override
        protected void onPreStopLockscreen() {

            // prevent users from double launching the app if they don't want it to
            setEnabled(false);

            if (callback != null) {
                callback.onPreOptOut();
            }
        }

        @Override
        protected void onPostStopLockscreen() {

            setEnabled(true);
            // Unlike a successful start, the checked state is not set here.
            optedIn = false;
            String applicationName = AdendaGlobal.getApplicationName(context);

            // only display message if not silent op
            if (!silent) {
                String s = "Successfully opted out of " + applicationName + " lock screen";
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }

            if (callback != null) {
                callback.onPostOptOut();
            }
        }

        @Override
        protected String getUserId() {
            return callback != null ? callback.getUserId() : null;
        }

        @Override
        protected String getUserGender() {
            return callback != null ? callback.getUserGender() : null;
        }

        @Override
        protected String getUserDob() {
            return callback != null ? callback.getUserDob() : null;
        }

        @Override
        protected float getUserLatitude() {
            // With no callback, -360 is returned, which lies outside every valid latitude and
            // longitude.
            return callback != null ? callback.getUserLatitude() : -360.0f;
        }

        @Override
        protected float getUserLongitude() {
            return callback != null ? callback.getUserLongitude() : -360.0f;
        }
    }

    /**
     * Field initializers run before the constructor body, so this exists before any click can
     * reach handleToggle.
     */
    private final AdendaButtonHelper.LockscreenLaunchCallback launchCallback = new LockscreenToggleCallback(false);
}
