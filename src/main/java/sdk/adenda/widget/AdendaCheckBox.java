/*
 * Checkbox view that shows and toggles whether the host app is opted into the lock screen. Its
 * checked state and optedIn field come from AdendaButtonHelper.initializeState when inflated, and
 * again each time availability is rechecked on becoming visible or regaining window focus. A click
 * checks permissions and, when allowed, runs the opt-in or opt-out flow through
 * AdendaButtonHelper. The flow uses a CheckBoxLaunchCallback that disables the box while work
 * runs, updates it afterwards and forwards events to an optional AdendaButtonCallback. The click
 * and confirmation paths cast the context to Activity.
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
import android.widget.CheckBox;
import android.widget.Toast;

import sdk.adenda.data.AdendaContext;
import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.widget.AdendaButtonHelper.LockscreenLaunchCallback;

public class AdendaCheckBox extends CheckBox implements View.OnClickListener {

	/**
	 * Set on each click and cleared only after the next focus-gain recheck, so the permissions
	 * dialog in recheckAvailability follows only a click.
	 */
	private boolean awaitingPermission;
	/**
	 * Whether AdendaContext is initialized and has its required permissions; compared before and
	 * after each refresh.
	 */
	private boolean available;
	/**
	 * Read from XML with a default of true; the single-argument constructor skips readAttributes,
	 * so both stay false and no confirmation dialogs appear.
	 */
	private boolean confirmOptIn;
	private boolean confirmOptOut;
	private boolean optedIn;
	private boolean permissionsGranted;
	private String errorMessage;
	private AdendaButtonCallback callback;
	protected Context context;
	/**
	 * Non-silent callback reused for user-started toggles; silent toggles get a new instance each
	 * time.
	 */
	private final AdendaButtonHelper.LockscreenLaunchCallback defaultCallback = new CheckBoxLaunchCallback(false);
	
	public AdendaCheckBox(final Context context) {
		super(context);
		attachContext(context);
	}

	public AdendaCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		attachContext(context);
	}

	public AdendaCheckBox(final Context context, final AttributeSet attrs,
	                    final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		attachContext(context);
	}
	
	public void setAdendaCallback(final AdendaButtonCallback callback)
	{
		this.callback = callback;
	}
	
	private void attachContext(final Context context) {
		setOnClickListener(this);
		this.context = context;
		
    }

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only inflation calls this, so a box created in code loads its state on the first
        // visibility or focus recheck.
        refreshOptInState();       
    }
	
	private void readAttributes(final AttributeSet attrs) {
	
		// Every obtainStyledAttributes must be matched by recycle, which is done right after
		// reading.
		TypedArray typedatt = getContext().obtainStyledAttributes(attrs, R.styleable.sdk_adenda_button);
		confirmOptOut = typedatt.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_out, true);
		confirmOptIn = typedatt.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_in, true);
		typedatt.recycle();
		
    }

	/**
	 * Does nothing in the layout editor preview. available is updated before the state check, even
	 * when the check returns early. A missing app id only records errorMessage and leaves the
	 * checked state as it was. No storage forces the box unchecked but keeps it enabled, so a
	 * click shows the error dialog through runOptAction.
	 */
	private void refreshOptInState() {
		
		if (this.isInEditMode()) return;
		
		available = AdendaContext.isInitialized() && AdendaContext.hasRequiredPermissions(context);
		int state = AdendaButtonHelper.initializeState(context);
		if(state == AdendaButtonHelper.ERROR_BAD_APP_ID)
		{
			errorMessage = "App Id not defined!";
			Log.e(this.getClass().getSimpleName(), errorMessage);
			return;
		}
		else if(state == AdendaButtonHelper.ERROR_NO_STORAGE)
		{
			errorMessage = getResources().getString(R.string.error_no_external_storage);
			optedIn = false;
			setChecked(false);
			Log.e(this.getClass().getSimpleName(), errorMessage);
		}
		else if(state < 0)
		{
			setText("Error!");
			setEnabled(false);
			optedIn = false;
			setChecked(false);
		}
		else if(state == AdendaButtonHelper.OPTED_IN_STATE)
		{
			setChecked(true);
			optedIn = true;
			errorMessage = null;
		}
		else
		{
			setChecked(false);
			optedIn = false;
			errorMessage = null;
		}	
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);	
		if (hasFocus) {
			// Posting runs the recheck after the focus change, for example on return from the
			// permission prompt. awaitingPermission is cleared only after the recheck has read it.
			this.post(new Runnable(){

				@Override
				public void run() {
					recheckAvailability();
					awaitingPermission = false;
					
				}
			});
        }
	}
	
	@Override
    public void onVisibilityChanged (final View changedView, final int visibility) {
	    super.onVisibilityChanged(changedView, visibility);
	    if (visibility == View.VISIBLE) {
	    	recheckAvailability();
	    }
	}

	/**
	 * If availability flipped in either direction since the last refresh, the current state is run
	 * through runOptAction silently and without confirmation. Example: an opted-out box becoming
	 * available starts the lock screen, which is how a click that first had to wait for
	 * permissions completes. If the box is still unavailable right after a click, the settings
	 * dialog is shown instead.
	 */
	private void recheckAvailability() {
	    boolean origAvailable = available;
		refreshOptInState();
        // availability changed since last check: silently toggle the opt state
        if (origAvailable == !available) {
            runOptAction(optedIn, false, false, true); 
        } else if (!origAvailable && !available && awaitingPermission) {
            AdendaButtonHelper.displayPermissionsNeededDialog(context);
        }       
    }

	/**
	 * Opting out proceeds without permissions. Opting in proceeds only when checkPermissions
	 * reports everything already granted; otherwise the recheck on regaining focus opts in once
	 * the permissions are granted.
	 */
	@SuppressLint("NewApi")
    @Override
	public void onClick(final View v) {
    	// Below Gingerbread only a warning is shown and nothing toggles.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
    	{
    		AdendaButtonHelper.launchApiWarningDialog((Activity)context);
    	}
    	else
    	{
	        // Set before the check so the focus regain after the system prompt knows a click is
	        // pending.
	        awaitingPermission = true;
	        permissionsGranted = AdendaButtonHelper.checkPermissions((Activity)context);
	        if (optedIn || permissionsGranted) {
	            performToggle();
	        }
    	}
	}

	private void performToggle() {
	    runOptAction(optedIn, confirmOptIn, confirmOptOut, false);   
	}
	
	/**
	 * Acts on the state before the toggle. When opted out, an error dialog appears if errorMessage
	 * is set; otherwise the lock screen starts, with confirmation when confirmIn is set. When
	 * opted in, it stops, with confirmation when confirmOut is set. hide gives a fresh silent
	 * callback, so no success toasts appear. Retry only re-reads the state; it does not repeat the
	 * opt-in.
	 */
	private void runOptAction(final boolean optedInOrig, final boolean confirmIn, final boolean confirmOut, final boolean hide) {
	    
	    LockscreenLaunchCallback cb = hide ? new CheckBoxLaunchCallback(true) : defaultCallback;
	    if(!optedInOrig && errorMessage != null && !errorMessage.isEmpty())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(errorMessage);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", null);
			builder.setNegativeButton("Retry", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int whichButton) {
					refreshOptInState();
				}
			});
		
			builder.show();
		}
		else if(!optedInOrig && confirmIn)
	        AdendaButtonHelper.launchStartLockscreenConfirmDialog((Activity) context, cb);
	    else if(!optedInOrig)
	        startLockscreen(cb);
	    else if(optedInOrig && confirmOut)
	        AdendaButtonHelper.launchStopLockscreenConfirmDialog((Activity) context, cb);
	    else if(optedInOrig)
	        stopLockscreen(cb);
	}

	/**
	 * Public entry points that skip the confirmation and permission checks; the context must be an
	 * Activity.
	 */
	public void startLockscreen(final LockscreenLaunchCallback callback) 
	{
		AdendaButtonHelper.startLockscreen((Activity)context, callback);
	}

	public void stopLockscreen(final LockscreenLaunchCallback callback) 
	{
		AdendaButtonHelper.stopLockscreen((Activity)context, callback);
	}
	
	/**
	 * Reflects the last refresh or the last completed start or stop, not an operation still
	 * running.
	 */
	public boolean isOptedIn() {
		return optedIn;
	}
	
	/**
	 * Pre hooks disable the box; post hooks re-enable it and set optedIn. The user-data getters
	 * delegate to the AdendaButtonCallback or fall back to the base defaults, so with no
	 * AdendaButtonCallback set, getUserId is null and opting in always fails.
	 */
	class CheckBoxLaunchCallback extends LockscreenLaunchCallback
	{
		boolean silent;
		
		public CheckBoxLaunchCallback(boolean hideNotifications)
		{
			this.silent = hideNotifications;
		}
		
		@Override
		protected void onPreStartLockscreen()
		{
			setEnabled(false);
			if(callback != null)
			{
				callback.onPreOptIn();
			}
		}
		
		@Override
		protected void onPostStartLockscreen()
		{
			setEnabled(true);
			setChecked(true);
			AdendaCheckBox.this.optedIn = true;
			String appName = AdendaGlobal.getApplicationName(context);
			final String msg = "Sucessfully opted into " +  appName + " lock screen";
			if(!silent)
			{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			if(callback != null)
			{
				callback.onPostOptIn();
			}
		}
		
		@Override
		protected void onFailedStartLockscreen()
		{
			// Failure unchecks the box and leaves optedIn unchanged; the AdendaButtonCallback is
			// not notified.
			setEnabled(true);
			setChecked(false);
		}
		
		@Override
		protected void onPreStopLockscreen()
		{
			setEnabled(false);
			if(callback != null)
			{
				callback.onPreOptOut();
			}
		}
		
		@Override
		protected void onPostStopLockscreen()
		{
			setEnabled(true);
			// Only optedIn is updated here; unlike a successful start, the checked state is not
			// set.
			AdendaCheckBox.this.optedIn = false;
			String appName = AdendaGlobal.getApplicationName(context);
			final String msg = "Successfully opted out of " +  appName + " lock screen";
			
			if(!silent)
			{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			if(callback != null)
			{
				callback.onPostOptOut();
			}
		}
		
		@Override
		protected String getUserId()
		{
			return callback != null ? callback.getUserId() : null;
		}
		
		@Override
		protected String getUserGender()
		{
			return callback != null ? callback.getUserGender() : null;
		}
		
		@Override
		protected String getUserDob()
		{
			return callback != null ? callback.getUserDob() : null;
		}
		
		@Override
		protected float getUserLatitude()
		{
			return callback != null ? callback.getUserLatitude() : -360.0F;
		}
			
		@Override
		protected float getUserLongitude()
		{
			return callback != null ? callback.getUserLongitude() : -360.0F;
		}	
	}

	
	
}
