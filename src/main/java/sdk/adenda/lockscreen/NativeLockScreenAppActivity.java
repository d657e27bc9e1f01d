/*
 * Shows a lock screen over the keyguard in a NativeActivity window, with a custom content
 * fragment, a date/time fragment and an unlock widget whose layout depends on the resolved unlock
 * type. On creation it registers a user-present receiver, broadcasts screen-on, sends a
 * start-service broadcast carrying impression URLs, and then builds the views. The unlock widget
 * calls back through the unlock interface methods, which mark the screen unlocked and then either
 * finish or hand off to a helper activity. The userLeft, screenOn and unlocked flags are set
 * across the lifecycle callbacks, and onStop reads them to decide whether to close the screen.
 * Most exits go through finishLockScreen, which adjusts service priority in the background before
 * finishing.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.lockscreen.fragments.AdendaFragmentInterface;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.widget.AdendaGlowpad;
import sdk.adenda.widget.AdendaUnlockInterface;
import sdk.adenda.widget.AdendaUnlockWidget;
import sdk.adenda.widget.DateTimeFragmentNative;

@SuppressLint("NewApi")
public class NativeLockScreenAppActivity extends NativeActivity implements
		AdendaUnlockInterface {

	/**
	 * Set by onUserLeaveHint once it has already broadcast screen-off, so that onPause does not
	 * broadcast it a second time. Nothing in this class clears it again.
	 */
	private boolean userLeft;
	/**
	 * Tracks the last screen status this activity broadcast. onStop uses it, so a hidden screen
	 * that was not unlocked gets closed.
	 */
	private boolean screenOn;

	/**
	 * Read from the launching intent and may be null. resolveUnlockIntent checks for null before
	 * using its target URL.
	 */
	private AdParams adParams;
	private UserPresentReceiver userPresentReceiver;
	private CallStateListener phoneStateListener;
	/**
	 * Set by startLockscreenService, so a given instance sends the start-service broadcast only
	 * once.
	 */
	private boolean serviceStarted;
	/**
	 * Set by markUnlocked on every unlock path. It stops onStop from starting a second finish
	 * while an unlock is already closing the screen.
	 */
	private boolean unlocked;

	/**
	 * Held weakly so this field does not keep the bitmap alive. If it is still reachable,
	 * onDestroy recycles it.
	 */
	private WeakReference<Bitmap> backgroundBitmap;

	/**
	 * One of the agent's unlock-type constants, as resolved by resolveUnlockType. It selects the
	 * layout, decides whether touches go to touchHandler, and decides whether onResume rebinds the
	 * widget.
	 */
	private int unlockType;
	private TouchReleaseDetector touchHandler;
	/**
	 * Built in setupViews only when custom content tracking is enabled. Otherwise it stays null,
	 * so tracked launches pass null on.
	 */
	private String trackingUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Registered first and unregistered in onDestroy. These two calls must stay paired, or
		// unregisterReceiver will fail.
		registerUserPresentReceiver();
		broadcastScreenStatus(true);

		adParams = getIntent().getParcelableExtra("ad_params_param");

		// startLockscreenService sets serviceStarted, so this broadcast is sent once per instance,
		// with impression URLs derived from adParams.
		if (!serviceStarted)
			startLockscreenService(LockScreenAppActivity
					.buildImpressionUrls(adParams));

		super.onCreate(savedInstanceState);

		// NativeActivity.onCreate claims the window surface for native drawing. Passing null
		// releases it, so the view hierarchy set later in setupViews can draw.
		getWindow().takeSurface(null);
		setupWindow();

		unlocked = false;
		// onPause sends screen-off only when userLeft is false. It starts false here, and
		// onUserLeaveHint sets it true.
		userLeft = false;
		screenOn = true;

		// Must run before setupViews, because setLayoutForUnlockType switches on unlockType.
		unlockType = resolveUnlockType();

		// When this setting is on, simpleUnlock and launchAction skip the helper-activity path and
		// rely on the window dismissing the keyguard.
		if (AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Only fed from onTouchEvent when the unlock type is gesture.
		touchHandler = new TouchReleaseDetector(this, new TouchCallback(this));
		
		setupViews();
		
		
		// finish() does not stop the rest of onCreate, so the call listener below is still
		// registered. onDestroy unregisters it.
		if (getIntent() != null && getIntent().hasExtra("kill")//extras can be null
	            && getIntent().getExtras().getInt("kill") == 1)
		{
	        finish();
	    } 
		
		// Failures here are only logged, so the lock screen still shows without call-state
		// handling.
		try{
			phoneStateListener = new CallStateListener();
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			
		}catch(Exception e){
			Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}
	
	}
	
	/**
	 * Inflates the layout for the unlock type, lets a subclass fill the content, then applies the
	 * custom fragment's flags before raising the date/time and unlock views.
	 */
	private void setupViews(){
		
		setLayoutForUnlockType();
		
		setupContent();
		
		// Looked up after setupContent, so a fragment placed in the holder by that hook is found
		// here.
		Fragment customContentFrag = getFragmentManager().findFragmentById(
				R.id.custom_content_holder);

		View dateTimeHolder = findViewById(R.id.date_time_fragment_holder);

		if (AdendaFragmentInterface.class.isInstance(customContentFrag)) {
			
			// Undoes the portrait lock from onCreate, so rotation reaches onConfigurationChanged,
			// which rearranges the holders.
			if (((AdendaFragmentInterface) customContentFrag).expandOnRotation())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			if(((AdendaFragmentInterface) customContentFrag).coverEntireScreen()){
				
				if(dateTimeHolder != null)
					((ViewManager)dateTimeHolder.getParent()).removeView(dateTimeHolder);
				else
					Log.e(this.getClass().getSimpleName(), "Can't find date_time_fragment!");
			}
			
			// The resource pair is stored through the agent first. setupResources then makes the
			// glowpad re-read it.
			Pair<Integer,Integer> glowpadRes = ((AdendaFragmentInterface) customContentFrag).getGlowpadResources();
			if(glowpadRes != null) {
				AdendaAgent.setGlowPadResources(this, glowpadRes.first, glowpadRes.second);
				View glowpad = findViewById(R.id.adenda_unlock_widget);
				if(glowpad instanceof AdendaGlowpad)
					((AdendaGlowpad) glowpad).setupResources();
			}
		}

		// The custom content holder was stretched to fill the parent in setLayoutForUnlockType.
		// Bringing the date/time holder and the unlock widget to the front keeps them drawn over
		// it.
		if (dateTimeHolder != null) {

			getFragmentManager()
					.beginTransaction()
					.replace(R.id.date_time_fragment_holder,
							DateTimeFragmentNative.newInstance(null, null, true)).commit();

			dateTimeHolder.bringToFront();
			dateTimeHolder.requestLayout();
			dateTimeHolder.invalidate();
		}
		
		View unlockWidget = findViewById(R.id.adenda_unlock_widget);

		if (unlockWidget != null) {
			unlockWidget.bringToFront();
			unlockWidget.requestLayout();
			unlockWidget.invalidate();
		}
	
		if(AdendaAgent.getEnableCustomContentTracking(getApplicationContext()))
			this.trackingUrl = RetrieveAdService
						.buildTrackingUrl(
								this,
								"https://api.lockscreen-ads.example/api/v2/custom_content_click",
								getIntent().getBundleExtra(
										"custom_content_params").getString(
										"custom_content_identifier"));
	
	}
	
	/**
	 * Applied every time focus returns rather than once, so the flags are set again after another
	 * window has held focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyImmersiveMode();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		// 415 is the request code launchAction uses when forResult is true. In that case the
		// screen stayed open until the helper returned, and it is closed here after the fragment
		// is told.
		if (requestCode == 415) {

			AdendaFragmentInterface frag = getCustomContentFragment();

			if (frag != null) {
				frag.onActionFollowedAndLockScreenDismissed();
			}
			
			finishLockScreen();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-announces screen-on, covering a resume after onPause or onUserLeaveHint announced
		// screen-off.
		broadcastScreenStatus(true);
		screenOn = true;
		
		// For the none type, the widget is bound again on every resume, not only when the layout
		// is set.
		if(unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_NONE){
			bindUnlockWidget();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Finishes directly, skipping the priority adjustment done in finishLockScreen.
		finish();
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onUserLeaveHint() {
		// Broadcasts screen-off here and sets userLeft, so the onPause that follows does not send
		// it again.
		super.onUserLeaveHint();
		broadcastScreenStatus(false);
		screenOn = false;
		userLeft = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sends screen-off only when onUserLeaveHint has not already done so.
		if (!userLeft) {
			broadcastScreenStatus(false);
			screenOn = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the screen only when it was reported off and no unlock path is already closing
		// it. Example: pressing home runs onUserLeaveHint, which sets screenOn false, so onStop
		// finishes. After simpleUnlock, unlocked is true and onStop does nothing.
		if (!screenOn && !unlocked) {
			finishLockScreen();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		broadcastScreenStatus(false);
		screenOn = false;

		// Balances registerUserPresentReceiver from onCreate.
		unregisterReceiver(userPresentReceiver);

		if(backgroundBitmap != null && backgroundBitmap.get() != null){
			backgroundBitmap.get().recycle();
			backgroundBitmap = null;
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
		
		if(imageView != null){
			imageView.setImageDrawable(null);
		}
		
		// Detaches drawable callbacks and empties every view group under the main background, so
		// the views do not hold on to the destroyed activity.
		releaseView(findViewById(R.id.main_background));
		
		if(phoneStateListener != null){
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE); 
			phoneStateListener = null;
		}
		
		// Posted to the main looper, so the collection requests run after onDestroy returns.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				System.gc();
				Runtime.getRuntime().gc();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys pass through while music plays so the volume can still be changed; otherwise
		// they are consumed. Example: volume up with no music returns true and is swallowed.
		// Power, camera and home are always consumed, and every other key returns false.
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (audio.isMusicActive() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}

		if (audio.isMusicActive() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}

		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Uses the same key rules at dispatch time. super is never called, so no key reaches the
		// views or onKeyDown through this method, and false only reports the key as unhandled.
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (audio.isMusicActive()
				&& (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return false;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}

		if (audio.isMusicActive()
				&& (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
			return false;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER
				|| event.getKeyCode() == KeyEvent.KEYCODE_CAMERA)
			return true;

		else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_POWER
				|| event.getKeyCode() == KeyEvent.KEYCODE_CAMERA)
			return true;

		return false;
	}

	@Override
	public void simpleUnlock() {
		
		// Marks the screen unlocked before anything else, so the onStop triggered by finishing
		// does not start a second finish.
		markUnlocked();
		
    	// Without keyguard dismissal, a helper activity is started with follow_action_param false.
    	// On API 11 and later execute() uses the serial executor, so this start runs before
    	// finishLockScreen's background work.
    	if(!AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext()))
    		new AsyncTask<Void, Void, Void>() {

    		protected Void doInBackground(Void... params) {

    			Intent helperActivityIntent = new Intent(NativeLockScreenAppActivity.this,
    					LockScreenHelperActivity.class);

    			helperActivityIntent.putExtra("follow_action_param", false);

    			startActivity(helperActivityIntent);

    			return null;

    		}

    	}.execute();
		
    	finishLockScreen();
	}
	
	/**
	 * With keyguard dismissal on, the screen finishes and the helper's static launcher is called,
	 * with trackingUrl passed only when track is true. Otherwise the helper activity is started
	 * with the action intent. When forResult is true it uses request code 415, and the screen
	 * stays open until onActivityResult closes it.
	 */
	private void launchAction(final Intent intent, final boolean track,
			final boolean forResult) {

		if(AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext())){
			
			finishLockScreen();
			LockScreenHelperActivity.launchAction(this, intent, track ? trackingUrl : null, null);
		}else{
			
			new AsyncTask<Void, Void, Void>() {

				protected Void doInBackground(Void... params) {

					Intent helperActivityIntent = new Intent(NativeLockScreenAppActivity.this,
							LockScreenHelperActivity.class);

					helperActivityIntent.putExtra("follow_action_param", true);
					helperActivityIntent.putExtra("action_uri_param", intent);

					if(track){
						helperActivityIntent.putExtra("tracking_url_param", trackingUrl);
					}

					if (!forResult) {
						startActivity(helperActivityIntent);
					}
					else {
						startActivityForResult(helperActivityIntent, 415);
					}

					return null;

				}

			}.execute();

			if (!forResult) {
				finishLockScreen();
			}
		}
	}

	/**
	 * Returns false when there is no suitable custom fragment; otherwise it returns the fragment's
	 * own choice.
	 */
	private boolean startHelperForResult() {

		boolean forResult = false;

		AdendaFragmentInterface frag = getCustomContentFragment();

		if (frag == null) {
			return forResult;
		}

		else {
			forResult = frag.getStartHelperForResult();
		}
		
		return forResult;

	}

	/**
	 * Returns null when there is no fragment or the fragment supplies no intent. A returned intent
	 * gets FLAG_ACTIVITY_NEW_TASK, so it opens in its own task.
	 */
	private Intent buildActionIntent() {

		Intent intent = null;

		AdendaFragmentInterface frag = getCustomContentFragment();

		if (frag != null) {

			intent = frag.getActionIntent();
		}

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	@SuppressLint("NewApi")
	private AdendaFragmentInterface getCustomContentFragment() {

		Fragment frag = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			frag = getFragmentManager().findFragmentById(
					R.id.custom_content_holder);

		if (frag == null) {
			frag = getFragmentManager().findFragmentById(
					R.id.custom_content_holder);
		}

		// Returns null both when no fragment is in the holder and when the fragment does not
		// implement the fragment interface.
		if (frag == null || !AdendaFragmentInterface.class.isInstance(frag))
			return null;

		else
			return (AdendaFragmentInterface) frag;
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// In landscape the custom content fills the parent and the slider, date/time and unlock
		// widget are hidden.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			View customContentHolder = findViewById(R.id.custom_content_holder);
			View sliderHolder = findViewById(R.id.slider_image_layout_holder);
			View dateTimeHolder = findViewById(R.id.date_time_fragment_holder);
			View unlockWidget = findViewById(R.id.adenda_unlock_widget);

			if (sliderHolder != null) {
				sliderHolder.setVisibility(View.GONE);
			}

			if (dateTimeHolder != null) {
				dateTimeHolder.setVisibility(View.GONE);
			}

			if (unlockWidget != null) {
				unlockWidget.setVisibility(View.GONE);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			// An anchor of 0 clears the ABOVE and BELOW rules, so the holder fills the whole
			// parent.
			params.addRule(RelativeLayout.ABOVE, 0);
			params.addRule(RelativeLayout.BELOW, 0);

			customContentHolder.setLayoutParams(params);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			View customContentHolder = findViewById(R.id.custom_content_holder);
			View sliderHolder = findViewById(R.id.slider_image_layout_holder);
			View dateTimeHolder = findViewById(R.id.date_time_fragment_holder);
			View unlockWidget = findViewById(R.id.adenda_unlock_widget);

			// Example: with both the slider and the date/time holder present, the content sits
			// between them. Without the slider it aligns to the parent bottom instead, and without
			// the date/time holder it has no top anchor.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			
			if (sliderHolder != null) {
				sliderHolder.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ABOVE, R.id.slider_image_layout_holder);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}

			if (dateTimeHolder != null) {
				dateTimeHolder.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.BELOW, R.id.date_time_fragment_holder);
			}

			if (unlockWidget != null) {
				unlockWidget.setVisibility(View.VISIBLE);
			}

			if (customContentHolder != null) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				customContentHolder.setLayoutParams(params);
			}

		}

		
	}
	
	/**
	 * The database lookup and priority adjustment run off the main thread. finish() and the
	 * fade-out transition run in onPostExecute on the main thread. If no database instance is
	 * returned, the screen only finishes.
	 */
	private void finishLockScreen() {
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				AdendaDatabase aDb = AdendaDatabase.getInstance(getApplicationContext());
				
				if(aDb != null){
					int appIndex = aDb.nextAppIndex();
					LockscreenService.adjustPriority(getApplicationContext(), appIndex);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				finish();
				overridePendingTransition(0, R.anim.fadeout);
			}
			
		}.execute();
	}
	
	/**
	 * Walks the tree depth-first, clearing each background's drawable callback, then removes a
	 * group's children after visiting them. A null view ends the walk for that branch.
	 */
	private void releaseView(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				releaseView(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){
		
		// Only the gesture type feeds the release detector. Every event still reaches
		// super.onTouchEvent.
		if(unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE){
			touchHandler.onTouchEvent(event);
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Example: slide, or any unlock type on a device before Honeycomb, gives slide. Default on
	 * Lollipop or later gives gesture, and default on Honeycomb through KitKat gives glowpad. Any
	 * other stored value is returned unchanged.
	 */
	private int resolveUnlockType() {
		
		int unlockType = AdendaAgent.getUnlockType(this);
		
		if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			unlockType = AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE;
		} else if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_DEFAULT
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			unlockType = AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE;
		}  else if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_DEFAULT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			unlockType = AdendaAgent.ADENDA_UNLOCK_TYPE_GLOWPAD;
		}

		return unlockType;

	}
	
	/**
	 * Reads the theme attribute: a boolean counts as enabled when nonzero, a string only when it
	 * equals "true", and a missing attribute or any other type disables the mode. It only ever
	 * adds the flags and never clears them.
	 */
	@SuppressLint("NewApi")
	private void applyImmersiveMode() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return;

		if (this.getWindow() == null || this.getWindow().getDecorView() == null)
			return;

		boolean immersiveModeEnabled = true;
		
		TypedValue typedValue = new TypedValue();
		boolean found = this.getTheme().resolveAttribute(R.attr.immersive_sticky_fullscreen, typedValue, true);
		
		if(found && typedValue.type == TypedValue.TYPE_INT_BOOLEAN){
			
			if(typedValue.data != 0)
				immersiveModeEnabled = true;
			else 
				immersiveModeEnabled = false;
			
		}else if(found && typedValue.type == TypedValue.TYPE_STRING){
			
			if("true".contentEquals(typedValue.string)){
				immersiveModeEnabled = true;
			}else{
				immersiveModeEnabled = false;
			}
		}else
			immersiveModeEnabled = false;
		
		
		if(immersiveModeEnabled){
			this.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Public so the unlock paths and other callers can stop onStop from closing the screen a
	 * second time.
	 */
	public void markUnlocked() {
		unlocked = true;
	}

	/**
	 * Tries three sources in order: the fragment's intent, then the ad's non-empty target URL,
	 * then this app's package name. A null result makes unlockAndEngage fall back to simpleUnlock.
	 */
	private Intent resolveUnlockIntent() {

		Intent intent = buildActionIntent();
		
		if(intent == null 
				&& adParams != null 
				&& adParams.getTargetUrl() != null 
				&& !adParams.getTargetUrl().isEmpty())
			intent = AdendaGlobal.getActionIntentFromString(this, adParams.getTargetUrl());
		else if(intent == null)
			intent = AdendaGlobal.getActionIntentFromString(this, getPackageName());
		
		return intent;

	}
	
	@Override
	public void unlockAndPerformIntent(Intent intent) {
		
		markUnlocked();
		launchAction(intent, false, false);
		
	}
	
	@Override
	public void unlockAndEngage() {

		markUnlocked();
		Intent intentToLaunch = resolveUnlockIntent();

		if(intentToLaunch != null){
			launchAction(intentToLaunch, true, startHelperForResult());
		}
		else{
			simpleUnlock();
		}
	}
	
	/**
	 * Resolves the id by name within the running app's package rather than through a compiled
	 * constant.
	 */
	private View findUnlockWidget(){
		return findViewById(getResources().getIdentifier(
				"adenda_unlock_widget", "id",
				getPackageName()));
	}
	
	/**
	 * The default case covers glowpad and any unrecognised type. After inflating, the custom
	 * content holder's ABOVE and BELOW rules are cleared and it is pinned to the parent's top and
	 * bottom with zero margins.
	 */
	private void setLayoutForUnlockType(){
		
		switch(unlockType){
			case AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE:
				setContentView(R.layout.adenda_main);
				break;
			case AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE:
				setContentView(R.layout.adenda_main_gesture);
				break;
			case AdendaAgent.ADENDA_UNLOCK_TYPE_NONE:
				setContentView(R.layout.adenda_main_none);
				break;
			default:
				setContentView(R.layout.adenda_main_glowpad);
				break;
		}
		
		ViewGroup content = (ViewGroup) findViewById(R.id.custom_content_holder);

		if (content != null && content.getLayoutParams() != null) {
			
			RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) content
					.getLayoutParams();

			rLayoutParams.addRule(RelativeLayout.BELOW, 0);
			rLayoutParams.addRule(RelativeLayout.ABOVE, 0);
			rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			rLayoutParams.setMargins(0, 0, 0, 0);

			content.setLayoutParams(rLayoutParams);
		}
		
		bindUnlockWidget();
		
	}
	
	/**
	 * Hooks this activity into the widget only if the widget implements the unlock widget type;
	 * otherwise it returns null.
	 */
	private View bindUnlockWidget(){
		
		View unlockWidget = findUnlockWidget();

		if(unlockWidget != null && AdendaUnlockWidget.class.isInstance(unlockWidget)){
			((AdendaUnlockWidget)unlockWidget).setAdendaUnlockInterface(this);
		}else{
			unlockWidget = null;
		}
		
		return unlockWidget;
	}
	
	/**
	 * Hook for subclasses. It runs after the surface is released and before the window flags are
	 * added.
	 */
	public void setupWindow() {
		// OVERRIDE ME!
	}

	/**
	 * Hook for subclasses. It runs after the layout is inflated and before the custom fragment is
	 * looked up.
	 */
	public void setupContent() {
		// OVERRIDE ME!
	}

	/**
	 * Limited to this app's package, so only receivers in the same app get the status.
	 */
	private void broadcastScreenStatus(boolean status) {

		String currentPackage = getApplicationContext().getPackageName();
		Intent intent = new Intent("com.adenda.SCREEN_STATUS");

		intent.putExtra("broadcast_app_package_param",
				currentPackage);
		intent.setPackage(currentPackage);
		intent.putExtra("screen_status_param", status);

		sendBroadcast(intent);
	}
	
	/**
	 * The flag is set first. The impression list extra is left out when the list is null or empty.
	 */
	private void startLockscreenService(ArrayList<String> impressionUrls) {
		
		serviceStarted = true;

		String currentPackage = getApplicationContext().getPackageName();
		Intent intent = new Intent("com.adenda.START_LOCKSCREEN_SERVICE");

		intent.putExtra("broadcast_app_package_param",currentPackage);
		intent.setPackage(currentPackage);
		
		if(impressionUrls != null && !impressionUrls.isEmpty())
			intent.putStringArrayListExtra("impr_param", impressionUrls);
		
		sendBroadcast(intent);

	}

	private void registerUserPresentReceiver() {

		userPresentReceiver = new UserPresentReceiver();
		IntentFilter userPresentFilter = new IntentFilter();
		userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);

		registerReceiver(userPresentReceiver, userPresentFilter);
	}

	/**
	 * Runs simpleUnlock when the user-present broadcast arrives, so the screen closes once the
	 * system reports the user present.
	 */
	class UserPresentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				simpleUnlock(); 
		}
	}
	
	/**
	 * Only the off-hook state is handled. It finishes directly, bypassing finishLockScreen, and
	 * all other call states are ignored.
	 */
	class CallStateListener extends PhoneStateListener{
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch(state){
			case TelephonyManager.CALL_STATE_OFFHOOK:
				//when Off hook i.e in call
				System.out.println("call Activity off hook");
				
				finish();
				
				break;
			}
		}
		
	}
}
