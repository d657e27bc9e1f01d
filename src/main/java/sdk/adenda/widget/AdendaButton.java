/*
 * A Button that opts the user into or out of the lock screen. Its label and optedIn flag come from
 * AdendaButtonHelper.initializeState through refreshState, which runs after inflation and again
 * when the button becomes visible or its window regains focus. A click checks permissions and, if
 * allowed, hands off to performLockscreenAction. That method shows an error dialog or a
 * confirmation dialog, or starts or stops the lock screen directly. OptInOutCallback then updates
 * the label and flag and forwards events to the optional AdendaButtonCallback. The context must be
 * an Activity, since clicks and lock screen actions cast it to one.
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
import android.widget.Button;
import android.widget.Toast;

import sdk.adenda.data.AdendaContext;
import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdendaGlobal;

public class AdendaButton extends Button implements View.OnClickListener {

	protected Context context;
	
	protected AdendaButtonCallback callback;
	
	/**
	 * Both confirm flags default to true when missing from XML. They are only read from
	 * attributes, so a button built with the context-only constructor leaves them false.
	 */
	private boolean confirmOptOut;
	private boolean confirmOptIn;
	private boolean available;
	
	private boolean permissionsGranted;
	/**
	 * Set on click and cleared on the next window focus gain, so recheckAvailability can tell
	 * whether a click is still waiting for permissions.
	 */
	private boolean clickPending;
	private String optInText;
	private String optOutText;
	private boolean optedIn;
	/**
	 * Set by refreshState for a bad app id or missing storage, and cleared on a valid state. While
	 * it is non-empty and the user is not opted in, acting shows it instead of opting in.
	 */
	private String errorMessage;
	
	/**
	 * Shared non-silent callback for user-driven actions; silent rechecks build their own.
	 */
	private final AdendaButtonHelper.LockscreenLaunchCallback defaultCallback = new OptInOutCallback(false);
	
	public AdendaButton(Context context) {
		super(context);
		attachContext(context);
	}
	
	public AdendaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		attachContext(context);
	}
	
    public AdendaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        attachContext(context);
    }

    public void setAdendaCallback(AdendaButtonCallback callback) {
    	this.callback = callback;
    }
    
    private void attachContext(Context context) {
    	setOnClickListener(this);
    	this.context = context;
	}
	
    /**
     * Runs before attachContext, so it uses getContext() because the context field is not set yet.
     */
    private void readAttributes(AttributeSet attrs) {
    	TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.sdk_adenda_button);
    	confirmOptOut = a.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_out, true);
    	confirmOptIn = a.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_in, true);
    	optInText = a.getString(R.styleable.sdk_adenda_button_opt_in_text);
    	optOutText = a.getString(R.styleable.sdk_adenda_button_opt_out_text);
        a.recycle();
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        refreshState();
	}
	
	private void refreshState() {
		if (isInEditMode())
			return;
        
        available = AdendaContext.isInitialized() && AdendaContext.hasRequiredPermissions(context);
        
        int state = AdendaButtonHelper.initializeState(context);
        // The two known errors only record a message, leaving the label, enabled state and optedIn
        // as they were. Any other negative state disables the button without a message.
        // Non-negative states other than OPTED_IN_STATE count as opted out.
        if(state == AdendaButtonHelper.ERROR_BAD_APP_ID) {
        	errorMessage = "App Id not defined!";
        	Log.e(getClass().getSimpleName(), errorMessage);
        } else if (state == AdendaButtonHelper.ERROR_NO_STORAGE) { // no access to external storage
        	errorMessage = getResources().getString(R.string.error_no_external_storage);
        	Log.e(getClass().getSimpleName(), errorMessage);
        } else if (state < 0) { // unspecified error
        	setText("Error!");
        	setEnabled(false);
        } else if (state == AdendaButtonHelper.OPTED_IN_STATE) { 
        	setText(getOptOutLabel());
            optedIn = true;
            errorMessage = null;
        
        } else {
        	setText(getOptInLabel());
        	optedIn = false;
        	errorMessage = null;
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Posted so the check runs after the focus change is handled. clickPending is cleared
			// afterwards, so a click stays pending only until the window next regains focus.
			post(new Runnable() {
				public void run() {
					recheckAvailability();
					clickPending = false;
				}
			});
		}
	}
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE)
			recheckAvailability();
	}
	
	private void recheckAvailability() {
		boolean old = available;
		refreshState();
		// Runs when availability flipped. For example, if old was false and available is now true
		// with optedIn false, the opt-in re-runs silently with no confirm dialogs. If availability
		// flips to false while opted in, the lock screen is stopped silently. If it stayed
		// unavailable after a pending click, the permissions dialog is shown.
		if (old == !available) {
			performLockscreenAction(optedIn, false, false, true);
		} else if (!old && !available && clickPending) {
			AdendaButtonHelper.displayPermissionsNeededDialog(context);
		}
	}
	
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// Below Gingerbread only a warning is shown. Otherwise opting out proceeds regardless of
		// permissions, while opting in needs checkPermissions to pass; a failed check leaves
		// clickPending set for recheckAvailability.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			AdendaButtonHelper.launchApiWarningDialog((Activity) context);
		} else {
			clickPending = true;
            permissionsGranted = AdendaButtonHelper.checkPermissions((Activity) context);
			if (optedIn || permissionsGranted) {
				toggleLockscreen();
			}
		}
	}
	
	private void toggleLockscreen() {
		performLockscreenAction(optedIn, confirmOptIn, confirmOptOut, false);
	}
	
	private void performLockscreenAction(final boolean optedIn, final boolean confirmOptIn,
			final boolean confirmOptOut, final boolean silent) {
		
		// Silent runs get a fresh callback with silent set, which suppresses the success toasts.
		AdendaButtonHelper.LockscreenLaunchCallback action = !silent? defaultCallback : new OptInOutCallback(true);
		// A stored error blocks only opting in. Its dialog's Retry reruns refreshState but not the
		// action itself.
		if (!optedIn && errorMessage != null && !errorMessage.isEmpty()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(errorMessage);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", null);
			builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refreshState();
				}
			});
			builder.show();
			
		} else if (!optedIn && confirmOptIn) {
			AdendaButtonHelper.launchStartLockscreenConfirmDialog((Activity) context, action);
		} else if (!optedIn) {
			startLockscreen(action);
		} else if (optedIn && confirmOptOut) {
			AdendaButtonHelper.launchStopLockscreenConfirmDialog((Activity) context, action);
		} else if (optedIn) {
			stopLockscreen(action);
		} 
	}
	
	public void startLockscreen(final AdendaButtonHelper.LockscreenLaunchCallback callback) {
		AdendaButtonHelper.startLockscreen((Activity) context, callback);
	}
	
	public void stopLockscreen(final AdendaButtonHelper.LockscreenLaunchCallback callback) {
		AdendaButtonHelper.stopLockscreen((Activity) context, callback);
	}
	
	public boolean isOptedIn() {
		return optedIn;
	}
	
	private String getOptInLabel() {
		return optInText == null? "Opt in" : optInText;
	}
	
	private String getOptOutLabel() {
		return optOutText == null? "Opt out" : optOutText;
	}
	
	/**
	 * Disables the button while a start or stop is in progress and re-enables it afterwards. On
	 * success it flips the label and optedIn, and user details come from the outer callback when
	 * one is set.
	 */
	class OptInOutCallback extends AdendaButtonHelper.LockscreenLaunchCallback {
		
		boolean silent;
		
		public OptInOutCallback(boolean silent) {
			this.silent = silent;
		}
		
		@Override
		protected void onPreStartLockscreen() {
			AdendaButton.this.setEnabled(false);
			if (callback != null)
				callback.onPreOptIn();
		}

		@Override
		protected void onPostStartLockscreen() {
			AdendaButton.this.setEnabled(true);
			AdendaButton.this.setText(getOptOutLabel());
			AdendaButton.this.optedIn = true;
			String applicationName = AdendaGlobal.getApplicationName(context);
			if (!silent) {
				String msg = "Sucessfully opted into " + applicationName + " lock screen";
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}

			if (callback != null)
				callback.onPostOptIn();
		}

		@Override
		protected void onFailedStartLockscreen() {
			AdendaButton.this.setEnabled(true);
		}

		@Override
		protected void onPreStopLockscreen() {
			AdendaButton.this.setEnabled(false);
			if (callback != null)
				callback.onPreOptOut();
		}

		@Override
		protected void onPostStopLockscreen() {
			AdendaButton.this.setEnabled(true);
			AdendaButton.this.setText(getOptInLabel());
			AdendaButton.this.optedIn = false;
			String applicationName = AdendaGlobal.getApplicationName(context);
			if (!silent) {
				String msg = "Successfully opted out of " + applicationName + " lock screen";
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}

			if (callback != null)
				callback.onPostOptOut();
		}
	
		@Override protected String getUserId() {
			return callback != null? callback.getUserId() : null;
		}
		
		@Override protected String getUserGender() {
			return callback != null? callback.getUserGender() : null;
		}
		
		@Override protected String getUserDob() {
			return callback != null? callback.getUserDob() : null;
		}
	
		/**
		 * Without an outer callback, both coordinates return -360.0F, outside any valid latitude
		 * or longitude range.
		 */
		@Override protected float getUserLatitude() {
			return callback != null? callback.getUserLatitude() : -360.0F;
		}
		
		@Override protected float getUserLongitude() {
			return callback != null? callback.getUserLongitude() : -360.0F;
		}
		

	}

}
