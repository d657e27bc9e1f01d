/*
 * Presents ad or custom content over the system lock screen and turns the user's unlock into
 * either a plain dismissal or a launched action. onCreate binds LockscreenService in the
 * background, picks an unlock type and its layout, fills the content holder from the launching
 * intent's extras, and starts the service with a keep-alive intent that can carry impression URLs.
 * The lifecycle callbacks report lock state to the bound service through a Messenger, and the
 * visible, userLeft and actionInProgress flags decide in onStop whether to finish. The unlock
 * widget, the gesture detector and user-present broadcasts lead to simpleUnlock,
 * launchActionIntent or stopAndFinish, while an off-hook call finishes directly; stopAndFinish
 * adjusts service priority before closing.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.lockscreen.fragments.AdWebviewFragment;
import sdk.adenda.lockscreen.fragments.AdendaFragmentInterface;
import sdk.adenda.lockscreen.fragments.CustomImgTxtFragment;
import sdk.adenda.lockscreen.fragments.CustomVideoFragment;
import sdk.adenda.lockscreen.fragments.CustomWebviewFragment;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.BitmapColorAnalyzer;
import sdk.adenda.widget.AdendaGlowpad;
import sdk.adenda.widget.AdendaUnlockInterface;
import sdk.adenda.widget.AdendaUnlockWidget;
import sdk.adenda.widget.DateTimeFragment;

/**
 * The main activity that is presented on top of the system lock screen.
 *
 */
public class LockScreenAppActivity extends FragmentActivity implements AdendaUnlockInterface {
	
	/** The visible. */
	private boolean visible;
	
	/** The user left. */
	private boolean userLeft;
	
	/** The action in progress. */
	private boolean actionInProgress;
	
	/** The ad params. */
	private AdParams adParams;
	
	/** The background image. */
	private WeakReference<Bitmap> backgroundImage;		// ad image
	
	/** The user present receiver. */
	private UserPresentReceiver userPresentReceiver;	// broadcast receiver for user present intent
	
	/** The call state listener. */
	private CallStateListener callStateListener;		// primitive call state listener
	
	/** The tracking url. */
	private String trackingUrl;
	
	/** The gesture handler. */
	private TouchReleaseDetector gestureHandler;
	
	/** The unlock type. */
	private int unlockType;
	
	
	/** Connection to the lockscreen service, used to report the screen state. **/
	Messenger serviceMessenger = null;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onDestroy; sendScreenState checks it, so any report made before the background bind
	 * completes is dropped without notice.
	 */
	boolean serviceBound;
	/**
	 * Wraps the binder in a Messenger and at once reports the locked state, which covers an
	 * onResume report that ran before the connection arrived.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        serviceMessenger = new Messenger(service);
	        serviceBound = true;
	        sendScreenState(true);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // Clearing both fields turns later sendScreenState calls into no-ops until the service
	        // reconnects.
	        serviceMessenger = null;
	        serviceBound = false;
	    }
	};
	
	/**
	 * Lets the service know the phone is in lockscreen mode.
	 *
	 * @param lockAcquired the lock acquired
	 */
	private void sendScreenState(boolean lockAcquired) {
		// With no bound service nothing is sent and the call simply returns.
		if (serviceBound) {
		    // The message uses what code 1 for both states and puts the lock flag in arg1, 1 for
		    // acquired and 0 for released.
		    Message msg = Message.obtain(null, 1, 
		    		lockAcquired ? 1 : 0, 0);
		    try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				// A failed send is only logged; the lock state is not sent again.
				Log.e(getClass().getSimpleName(),   e.getLocalizedMessage() != null ?  
						e.getLocalizedMessage() : "Could not send message to service!");
				e.printStackTrace();
			}
		}
	}
	
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // bind the lockscreen service as soon as possible
        new AsyncTask<Void, Void, Boolean>() {

        	/* (non-Javadoc)
        	 * @see android.os.AsyncTask#doInBackground(Params[])
        	 */
        	@Override
			protected Boolean doInBackground(Void... params) {
				// Binding runs off the main thread; the returned boolean reaches onBound, which
				// does nothing with it, so a failed bind only leaves serviceBound false.
				Intent i = new Intent(LockScreenAppActivity.this, LockscreenService.class);
				return bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				onBound(result);
			}

			/**
			 * On bound.
			 *
			 * @param result the result
			 */
			protected void onBound(Boolean result) {
			}

        	}
        .execute();
        
        
        // Registered before any content setup so a USER_PRESENT broadcast can reach simpleUnlock;
        // onDestroy unregisters it.
        registerUserPresentReceiver();
        
        // These starting values mean onStop will keep the activity alive until a lifecycle
        // callback clears visible.
        actionInProgress = false;
        userLeft = false;
        visible = true;
        
        // resolve the unlock type desired by the end user
        unlockType = resolveUnlockType();
        
        // Prevent the system lock screen from displaying.  Takes 
        // effect only on lock screens.
        if (AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext())) {
        	// This optional flag also changes how unlocks run: simpleUnlock and launchActionIntent
        	// skip starting the helper activity from a background task when it is set.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Lets the window draw on top of the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        
        // Portrait is the default; video or fragment content may relax it to unspecified in
        // showCustomContent.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    	// Touches reach this detector only when the resolved unlock type is gesture; see
    	// onTouchEvent.
    	gestureHandler = new TouchReleaseDetector(this,
    			new TouchCallback(this));
    	
    	
    	
    	// keep the parent service alive while the activity is alive
    	Intent keepalive = new Intent(getApplicationContext(), LockscreenService.class);
    	// Marks the start as a keep-alive request; setupContent may add impression URLs to this
    	// same intent before startService sends it.
    	keepalive.putExtra("keep_alive_param", true);
    	
        // Initialize layout
        setLayoutForUnlockType();
        // Must follow setLayoutForUnlockType, since it looks up the background image and holder
        // views in the inflated layout, and must precede startService so the impression URLs
        // travel with the intent.
        setupContent(keepalive);
        
        // actually start the service
        startService(keepalive);
        
        // finish right away when asked to kill
        if (getIntent() != null && getIntent().hasExtra("kill") && 
				getIntent().getExtras().getInt("kill") == 1) {
        	// finish only schedules teardown; the rest of onCreate still runs, including
        	// registration of the call listener.
        	finish();
        }
        
        // listen to any incoming calls 
        try {
	        // A failure getting the telephony service or registering is logged and the activity
	        // continues without call detection.
	        callStateListener = new CallStateListener();
	        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        	Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        
        
    }
    
    
    /* (non-Javadoc)
     * @see android.content.ComponentCallbacks#onConfigurationChanged(android.content.res.Configuration)
     */
    @SuppressLint("NewApi")
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// In landscape the slider, date-time and unlock widget views are hidden and the content
    	// holder is sized to match the parent, so only the custom content shows; this matters once
    	// showCustomContent has allowed rotation.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		View custom_content_holder = findViewById(R.id.custom_content_holder);
	    	View slider_layout = findViewById(R.id.slider_image_layout_holder);
	    	View date_time = findViewById(R.id.date_time_fragment_holder);
	    	View unlock_widget = findViewById(R.id.adenda_unlock_widget);
	    	
	    	if (slider_layout != null) {
	    		slider_layout.setVisibility(View.GONE);
	    	}
	    	
	    	if (date_time != null) {
	    		date_time.setVisibility(View.GONE);
	    	}
	    	
	    	if (unlock_widget != null) {
	    		unlock_widget.setVisibility(View.GONE);
	    	}
	    	
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	
	    	// drop the alignment above and below other views
			params.addRule(RelativeLayout.ABOVE, 0);
	    	params.addRule(RelativeLayout.BELOW, 0);
			custom_content_holder.setLayoutParams(params);
    	}
    	
    	// Else check for portrait orientation
    	else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		// Portrait brings the hidden views back and anchors the holder between the date-time
    		// holder and either the slider or the parent bottom.
    		View custom_content_holder = findViewById(R.id.custom_content_holder);
	    	View slider_layout = findViewById(R.id.slider_image_layout_holder);
	    	View date_time = findViewById(R.id.date_time_fragment_holder);
	    	View unlock_widget = findViewById(R.id.adenda_unlock_widget);
	    	
	    	// Fresh params discard the match-parent size and cleared rules set for landscape.
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	
	    	if (slider_layout != null) {
	    		slider_layout.setVisibility(View.VISIBLE);
	    		// place above the slider
				params.addRule(RelativeLayout.ABOVE, R.id.slider_image_layout_holder);
	    	}
	    	else {
	    		// align to bottom
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	}
	    	
	    	if (date_time != null) {
	    		date_time.setVisibility(View.VISIBLE);
	    		params.addRule(RelativeLayout.BELOW, R.id.date_time_fragment_holder);
	    	}
	    	
	    	if (unlock_widget != null) {
	    		unlock_widget.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// Aligning to both parent edges makes the holder span the full width despite its
	    	// wrap-content width.
	    	if (custom_content_holder != null) {
	    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				custom_content_holder.setLayoutParams(params);
	    	}
    	}
    }
    /**
     * Setup content.
     *
     * @param keepalive the keepalive
     */
    private void setupContent(Intent keepalive) {
    	// resolve ad params
    	adParams = getIntent().getParcelableExtra("ad_params_param"); 
    	// A server ad carries its click-tracking URL; the branches below replace it for other content.
    	trackingUrl = adParams != null ? adParams.getTrackingUrl() : null;
    	
    	// Stopgap mode is read here but only matters when no custom content bundle is present.
    	boolean isStopgap = getIntent().getBooleanExtra("stopgap_mode_param", false);
    	
    	// build the impression url and put into transfer intent
    	ArrayList<String> buildImpressionUrls = 
    			buildImpressionUrls(adParams);
    	// The URLs are attached only when at least one non-empty URL remains; a null or empty list
    	// sends the keep-alive intent without them.
    	if (buildImpressionUrls != null && !buildImpressionUrls.isEmpty()) {
    		keepalive.putStringArrayListExtra("impr_param", 
    				buildImpressionUrls);
    	}
   
    	// Custom content takes precedence: when this bundle is present the stopgap, HTML and image
    	// branches are skipped entirely, even if ad params exist.
    	Bundle bu = getIntent().getBundleExtra("custom_content_params");
    	if (bu != null) {
    		// A missing type reads as TYPE_NONE, which shows only the date-time fragment and keeps
    		// the ad's tracking URL.
    		int type = bu.getInt("custom_content_type", AdendaAgent.TYPE_NONE);
    		if (type != AdendaAgent.TYPE_NONE) {
    			showCustomContent(type);
    			// With tracking enabled the click URL is rebuilt from the custom identifier,
    			// replacing the one taken from the ad params.
    			if (AdendaAgent.getEnableCustomContentTracking(getApplicationContext())) {
    				String customIdentifier = bu.getString("custom_content_identifier");
    				String url = RetrieveAdService.buildTrackingUrl(this, 
    						"https://api.lockscreen-ads.example/api/v2/custom_content_click", customIdentifier);
    				trackingUrl = url;
    			}
    		}
    		// The date-time fragment is added in both branches after the content, and only if the
    		// layout still has its holder.
    		showDateTimeFragment();
    	}
    	else {
	    	try {
	    		// In stopgap mode the local ad image is loaded first; the WeakReference is then
	    		// non-null, so both later branches are skipped even if the bitmap inside it is
	    		// null.
	    		if (isStopgap) {
	    			backgroundImage = new WeakReference<>(new AdendaGlobal(this).getLocalAdImage());
	    			
	    			// preset a tracking url for the stopgap mode.
	    			if (AdendaAgent.getEnableCustomContentTracking(getApplicationContext())) {
	    				String url = RetrieveAdService.buildTrackingUrl(this, 
	    						"https://api.lockscreen-ads.example/api/v2/custom_content_click", "STOP_GAP");
	    				trackingUrl = url;
	    			}
	    		}
	    		
	    		// An HTML ad is shown in a web view fragment only when no stopgap image was set
	    		// and the HTML is non-empty; its target URL goes with it.
	    		if (backgroundImage == null && adParams != null && adParams.getHtml() != null && 
	    				!adParams.getHtml().isEmpty()) {
	    			
	    			String targetUrl = adParams != null ? adParams.getTargetUrl() : null;
	        		AdWebviewFragment fragment = AdWebviewFragment.createAdWithHtml(adParams.getHtml(), targetUrl);
	    			getSupportFragmentManager().beginTransaction()
	    				.replace(R.id.custom_content_holder, fragment)
	    				.commit();
	    			
	    		} else if (backgroundImage == null) {
	    			// ad params are given priority if present
	    			String adImageName = adParams != null ? adParams.getImageName() : null;
	    			// Without a named image the default file name is used; for example null ad
	    			// params give latest_ad.jpg, which also marks the ad as preconfigured below.
	    			if (adImageName == null) {
	    				adImageName = "latest_ad.jpg";
	    			}
	    			
	    			// contentEquals compares characters exactly, so only that exact name counts as
	    			// the preconfigured local ad and gets the local tracking URL.
	    			boolean preconfiguredAd = adImageName.contentEquals("latest_ad.jpg");
	    			// The bitmap is held only weakly, so it can be gone by the checks below;
	    			// onDestroy recycles it only while it is still reachable.
	    			backgroundImage = new WeakReference<>(new AdendaGlobal(this).getAdendaAdImage(adImageName));
	    			
	    			// preset a tracking url for the classic mode.
	    			if (preconfiguredAd && AdendaAgent.getEnableCustomContentTracking(getApplicationContext())) {
	    				String url = RetrieveAdService.buildTrackingUrl(this, 
	    						"https://api.lockscreen-ads.example/api/v2/custom_content_click", "LOCAL_AD");
	    				trackingUrl = url;
	    			}
	    			
	    		}
	    	
		    	// only handle a loaded image 
		    	if (backgroundImage != null && backgroundImage.get() != null) {
			    	ImageView bi = (ImageView) findViewById(R.id.background_image_view);
			    	// the image may be a portrait, 
			    	// configure the image view accordingly
			    	if (backgroundImage.get().getHeight() > backgroundImage.get().getWidth()){
			    		// Images taller than wide are stretched along both axes to fill the view;
			    		// other images keep the scale type set in the layout.
			    		bi.setScaleType(ImageView.ScaleType.FIT_XY);
			    	}
			    	
			    	// Only the campaign type string TPA, matched exactly, switches to the layout
			    	// with a sampled background color.
			    	boolean entertainmentTestCampaign = false;
			    	if (adParams != null && adParams.getCampaignType() != null) {
			    		entertainmentTestCampaign = adParams.getCampaignType().contentEquals("TPA");
			    	}
			    	
			    	if (entertainmentTestCampaign) {
			    		// Passes 5 percent of the bitmap height, truncated to an int, so an
			    		// 800-pixel-high image gives 40, and paints the resulting color behind the
			    		// image.
			    		int color = BitmapColorAnalyzer.dominantColor(backgroundImage.get(), 
			    				(int)(backgroundImage.get().getHeight() * 0.05), false);
			    		View mainBackground = findViewById(R.id.main_background);
			    		if (mainBackground != null) {
			    			mainBackground.setBackgroundColor(color);
			    		}
			    		
			    		// Moving the image below the date-time holder leaves the colored
			    		// background visible above it; the cast requires the image view to sit in
			    		// a RelativeLayout.
			    		RelativeLayout.LayoutParams bip = 
			    				(RelativeLayout.LayoutParams) bi.getLayoutParams();
			    		bip.addRule(RelativeLayout.BELOW, R.id.date_time_fragment_holder);
			    	}
			    	
			    	bi.setImageBitmap(backgroundImage.get());
		    	}
	    	} catch (IOException e) {
	    		// An IOException while loading is logged and any other exception only printed;
	    		// either way the activity carries on and the date-time fragment is still shown.
	    		Log.e(getClass().getSimpleName(), e.getLocalizedMessage()); 
				e.printStackTrace();
			} 
	    	catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	showDateTimeFragment();
    	}
    }
    
    /**
     * Show custom content.
     *
     * @param type the type
     */
    @SuppressLint("NewApi") private void showCustomContent(int type) {
    	// Reads the same bundle that setupContent checked; the image, text and resource-name
    	// extras are read up front for every type, though each branch uses only some of them.
    	Bundle bu = getIntent().getBundleExtra("custom_content_params");
    		if (bu != null) {
    			// This extra defaults to -1 here but to 0 when read as the video flag below, so a
    			// missing value means no landscape video.
    			int imgParam = bu.getInt("custom_img_parma", -1);
    			String imgResName = bu.getString("custom_img_res_name");
    			String txtParam = bu.getString("custom_txt_param");
    			// Each branch replaces whatever is in the content holder; a type not listed leaves
    			// the holder empty.
    			if (type == AdendaAgent.TYPE_IMG_TXT_VERTICAL) {
    				CustomImgTxtFragment fragment = CustomImgTxtFragment.create(txtParam, imgParam, imgResName, type);
    				getSupportFragmentManager().beginTransaction()
    					.replace(R.id.custom_content_holder, fragment)
    					.commit();
    			}
    			else if (type == AdendaAgent.TYPE_HTML) {
    				String url = bu.getString("custom_content_url");
    				CustomWebviewFragment fragment = CustomWebviewFragment.createWithUrl(url);
    				getSupportFragmentManager().beginTransaction()
					.replace(R.id.custom_content_holder, fragment)
					.commit();
    			}
    			else if (type == AdendaAgent.TYPE_VIDEO) {
    				// For video the URL extra is taken as a URI and the same integer extra as a
    				// landscape flag: any non-zero value, such as 1, enables it and lifts the
    				// portrait lock.
    				String uri = bu.getString("custom_content_url");
    				int resolution = bu.getInt("custom_img_parma", 0);
    				boolean landscape = resolution != 0;
    				CustomVideoFragment frag = CustomVideoFragment.createWithVideoUri(uri, landscape);
    				getSupportFragmentManager().beginTransaction()
					.replace(R.id.custom_content_holder, frag, "custom_fragment_tag")
					.commit();
    				if(landscape) {
    					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    				}
    			} 
    			else if (type == AdendaAgent.TYPE_FRAGMENT) {
    				Bundle extraParams = bu.getBundle("custom_content_extra_param");
    				try {
						// The text extra is taken as a fully qualified class name and built with
						// its no-argument constructor.
						Object fragment = Class.forName(txtParam).newInstance();
						// On API 11 and later a platform fragment goes through the platform
						// fragment manager; a support fragment goes through the support manager.
						// An object of neither kind is not attached but still passes through the
						// interface checks below.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Fragment.class.isInstance(fragment)) {
							((Fragment) fragment).setArguments(extraParams);
							getFragmentManager().beginTransaction()
								.replace(R.id.custom_content_holder, (Fragment) fragment, "custom_fragment_tag")
								.commit();
						}
						else if (android.support.v4.app.Fragment.class.isInstance(fragment)) {
							((android.support.v4.app.Fragment) fragment).setArguments(extraParams);
							getSupportFragmentManager().beginTransaction()
								.replace(R.id.custom_content_holder, (android.support.v4.app.Fragment) fragment, "custom_fragment_tag")
								.commit();
						}
						
						// These hooks run for any instance that implements the interface, whether
						// or not it was attached.
						if (AdendaFragmentInterface.class.isInstance(fragment)) {
							// set desired orientation 
							if (((AdendaFragmentInterface) fragment).expandOnRotation()) {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							}
							
							// remove stock unlock element if indicated by fragment
							if (((AdendaFragmentInterface) fragment).coverEntireScreen()) {
								// Removing the date-time holder keeps full-screen content from
								// being overlapped; the showDateTimeFragment call in setupContent
								// then finds no holder and adds nothing.
								View v = findViewById(R.id.date_time_fragment_holder);
								if (v != null) {
									((ViewManager)v.getParent()).removeView(v);
								} else {
									Log.e(getClass().getSimpleName(), "Can't find date_time_fragment!");
								}
							}
							
							// twiddle glowpad resources if indicated 
							Pair<Integer, Integer> glowpadResources = ((AdendaFragmentInterface) fragment).getGlowpadResources();
							if (glowpadResources != null) {
								// Pushes the fragment's glowpad resource pair to the agent and to
								// the glow pad already shown.
								AdendaAgent.setGlowPadResources(this, glowpadResources.first, glowpadResources.second);
								// Only an AdendaGlowpad reloads its resources; other unlock
								// widgets are left as they are.
								View glowpad = findViewById(R.id.adenda_unlock_widget);
								if (glowpad instanceof AdendaGlowpad) {
									((AdendaGlowpad) glowpad).setupResources();
								}
							}
						}
					} catch (ClassNotFoundException e) {
						// Each reflection failure is printed and logged, and the content holder
						// stays empty.
						e.printStackTrace();
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ?  
								e.getLocalizedMessage() : "Type Fragment: Class Not Found Exception!");
					} catch (InstantiationException e) {
						e.printStackTrace();
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ?  
								e.getLocalizedMessage() : "Type Fragment: Instantiation Exception!");
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ?  
								e.getLocalizedMessage() : "Type Fragment: Illegal Access Exception!");
					}
    			}
    		}
    	
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Reports the locked state each time the activity returns to the foreground; this does
    	// nothing until the background bind completes, which is why onServiceConnected sends it
    	// too.
    	sendScreenState(true);
    	visible = true;
    	
    	// For the none type the widget is bound again on every resume, in addition to the binding
    	// in setLayoutForUnlockType.
    	if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_NONE) {
    		bindUnlockWidget();
    	}
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onLowMemory()
     */
    @Override
    public void onLowMemory() {
    	super.onLowMemory();	
    	// Low memory finishes at once, skipping stopAndFinish and its priority adjustment.
    	finish();
    }
 
	/*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
	public void onBackPressed() {
		// do nothing - This will prevent dismissing the lockscreen app by pressing the 
    	// back key
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	
    	// A departure the user starts, such as pressing home, reports the unlock and sets userLeft
    	// so onPause does not report again; visible false lets onStop finish unless an action is
    	// running.
    	sendScreenState(false);
    	visible = false;
    	userLeft = true;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// userLeft starts false in onCreate and onUserLeaveHint sets it true. Unless the user left,
    	// onPause reports the screen off and clears visible, so onStop finishes the activity.
    	if (!userLeft) {
    		sendScreenState(false);
    		visible = false;
    	}
    }
    
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Finishes only when hidden and no unlock action has begun; once beginAction has run, the
    	// action paths finish the activity themselves, for example from onActivityResult.
    	if (!visible && !actionInProgress) {
    		stopAndFinish();
    	}

    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Teardown reports the unlock, drops the receiver and the service binding, frees the
    	// bitmap, detaches drawables, stops call listening and then requests a collection.
    	sendScreenState(false);
    	visible = false;
    	unregisterReceiver(userPresentReceiver);
    	if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
		}
    	
    	// Recycling works only while the weak reference still holds the bitmap; the image view is
    	// cleared next so it does not draw a recycled bitmap.
    	if (backgroundImage != null && backgroundImage.get() != null) {
    		backgroundImage.get().recycle();
    		backgroundImage = null;
    	}
    	
    	View backgroundImageView = findViewById(R.id.background_image_view);
        if (backgroundImageView != null) {
        	((ImageView)backgroundImageView).setImageDrawable(null);
        }

        // prevent memory leaks caused by android background drawables
        recycleViews(findViewById(R.id.main_background));
        
    	if (callStateListener != null) {
    		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	        callStateListener = null;
    	}
    	
    	// The collection request is posted, so it runs after onDestroy returns.
    	new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				System.gc();
				Runtime.getRuntime().gc();
			}
		});
    }
    
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Volume keys are passed on while music is playing and reported as handled otherwise;
    	// power, camera and home are always reported as handled, and every other key returns
    	// false.
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	if (audioManager.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		return false;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	return true;
    	}
    	else if (audioManager.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		return false;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_POWER || 
    			keyCode == KeyEvent.KEYCODE_CAMERA) {
    		return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_HOME) {
    		return true;
    	}
    	else return false;
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override 
    public boolean dispatchKeyEvent(KeyEvent event) 
    { 
    	// Applies the same key rules at the dispatch level, before views see the event; unmatched
    	// keys return false without delegating to the superclass.
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	if (audioManager.isMusicActive() && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		return false;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	return true;
    	}
    	else if (audioManager.isMusicActive() && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
    		return false;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
    		return true;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_POWER || 
    			event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
    		return true;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| event.getKeyCode() == KeyEvent.KEYCODE_POWER 
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
			return true;
		}
    	
        return false; 
    } 
  
    /* (non-Javadoc)
     * @see sdk.adenda.widget.AdendaUnlockInterface#simpleUnlock()
     */
    @Override
	public void simpleUnlock() {
    	// Marks the action first so the onStop caused by the transition does not finish
    	// separately; without keyguard dismissal a helper activity is started from a background
    	// task with follow_action_param set to false.
    	beginAction();
    	if (!AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext())) {
	    	new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... params) {
					final Intent intent = new Intent(LockScreenAppActivity.this, LockScreenHelperActivity.class);
					intent.putExtra("follow_action_param", false);
					startActivity(intent);
					
					return null;
				}
	    		
	    	}
	    	.execute();
    	}
    	
    	// Finishing is requested in both cases and completes asynchronously in stopAndFinish.
    	stopAndFinish();
    }
    
    /* (non-Javadoc)
     * @see sdk.adenda.widget.AdendaUnlockInterface#unlockAndPerformIntent(android.content.Intent)
     */
    @Override
	public void unlockAndPerformIntent(final Intent actionIntent) {
		// An explicit intent from the widget is launched without the tracking URL and never for
		// result.
		beginAction();
    	launchActionIntent(actionIntent, false, false);
	}
    
    /* (non-Javadoc)
     * @see sdk.adenda.widget.AdendaUnlockInterface#unlockAndEngage()
     */
    @Override
	public void unlockAndEngage() {
    	beginAction();
    	// The intent comes from the custom fragment, else the ad's target URL, else the host
    	// package name; a null result falls back to a plain unlock.
    	Intent actionIntent = resolveActionIntent();
    	if (actionIntent != null) {
    		// Engaging passes the tracking URL along, and the fragment decides whether the helper
    		// reports back through onActivityResult.
    		launchActionIntent(actionIntent, true, startHelperForResult());
    	}
    	else {
    		simpleUnlock();
    	}
	}
    
    /**
     * Launch action intent.
     *
     * @param intent the intent
     * @param launchAction the launch action
     * @param forResult the for result
     */
    private void launchActionIntent(final Intent intent, final boolean launchAction, 
    		final boolean forResult) {
    	// With keyguard dismissal the activity finishes first and the helper is launched directly,
    	// ignoring forResult, so onActivityResult and the fragment callback are not reached on
    	// this path.
    	if (AdendaGlobal.getLockscreenDismissKeyguard(getApplicationContext())) {
    		stopAndFinish();
    		LockScreenHelperActivity.launchAction(LockScreenAppActivity.this, intent, 
    				launchAction ? trackingUrl : null, null);
    	}
    	else {
	    	// Otherwise the helper is started from a background task with the action intent and,
	    	// when engaging, the tracking URL.
	    	new AsyncTask<Void, Void, Void>() {
	    		
				@Override
				protected Void doInBackground(Void... params) {
					final Intent helperIntent = new Intent(LockScreenAppActivity.this, LockScreenHelperActivity.class);
					helperIntent.putExtra("follow_action_param", true);
					helperIntent.putExtra("action_uri_param", intent);
					if (launchAction) {
						helperIntent.putExtra("tracking_url_param", trackingUrl);
					}
					if (!forResult) {
						startActivity(helperIntent);
					}
					else {
						// When started for result the activity stays open; onActivityResult with
						// the same request code finishes it.
						startActivityForResult(helperIntent, 415);
					}
					
					return null;
				}
				
			}
			.execute();
		
			// When not for result, finishing is requested at once on the main thread, independent
			// of the background start.
			if (!forResult) {
				stopAndFinish();
			}
    	}
    }
    
    /**
     * Start helper for result.
     *
     * @return true, if successful
     */
    private boolean startHelperForResult() {
    	// Returns false when the content holder has no fragment implementing the interface.
    	AdendaFragmentInterface fragmentInterface = getFragmentInterface();
    	return fragmentInterface == null ? false : fragmentInterface.getStartHelperForResult();
    }
    
    /**
     * Fetch action intent.
     *
     * @return the intent
     */
    private Intent fetchActionIntent() {
    	Intent intent = null;
    	AdendaFragmentInterface fragmentInterface = getFragmentInterface();
    	if (fragmentInterface != null) {
    		intent = fragmentInterface.getActionIntent();
    	}
    	// FLAG_ACTIVITY_NEW_TASK is added to the fragment's intent in place; null comes back when
    	// there is no fragment or it supplies no intent.
    	return intent != null ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : null;
    }
    
    /**
     * Gets the fragment interface.
     *
     * @return the fragment interface
     */
	@SuppressLint("NewApi") private AdendaFragmentInterface getFragmentInterface() {
    	Object adendaCustomContentFragment = null;
    	// The platform manager is searched first on API 11 and later, then the support manager,
    	// matching the two ways showCustomContent can attach a reflected fragment.
    	if (Build.VERSION.SDK_INT >= 11) {
	    	adendaCustomContentFragment = getFragmentManager().findFragmentById(R.id.custom_content_holder);
    	}
    	if (adendaCustomContentFragment == null) {
    		adendaCustomContentFragment = getSupportFragmentManager().findFragmentById(R.id.custom_content_holder);
    	}
		// Content that does not implement the interface yields null, so every caller treats it as
		// no custom fragment.
		return adendaCustomContentFragment != null && AdendaFragmentInterface.class.isInstance(adendaCustomContentFragment) ? 
    			((AdendaFragmentInterface) adendaCustomContentFragment) : null;
    }

    /**
	 * Marks that an action is about to begin.
	 */
    public void beginAction() {
    	// Nothing in this class clears the flag again, so after any action onStop no longer
    	// finishes the activity.
    	actionInProgress = true;
    }
    
    /**
     * Stop and finish.
     */
    private void stopAndFinish() {
    	// The database lookup and priority adjustment run off the main thread; finish and the
    	// fade-out transition then run on the main thread in onPostExecute, so finishing waits for
    	// the database work.
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				AdendaDatabase db = AdendaDatabase.getInstance(getApplicationContext());
            	// Without a database instance the priority step is skipped, but the activity still
            	// finishes.
            	if (db != null) {
            		int nextAppIndex = db.nextAppIndex();
            		LockscreenService.adjustPriority(getApplicationContext(), nextAppIndex);
            	}	
            
            	return null;
			}
			
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Void result) {
				finishAndTransition(result);
			}
			
			protected void finishAndTransition(Void result) {
				finish();
				overridePendingTransition(0, R.anim.fadeout);
			}
        }
        .execute();
	}
    
    
    /**
     * Recycle views to free memory.
     *
     * @param view the root view
     */
    private void recycleViews(View view) {
    	// Walks the tree depth-first, detaching each background drawable's callback, then removes
    	// all children of each group.
    	if (view != null) {
    		if (view.getBackground() != null) {
    			view.getBackground().setCallback(null);
    		}
    		if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    				recycleViews(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
    	}
    }
     
    /* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the gesture unlock type feeds touches to the detector; every event is also passed
		// to the superclass.
		if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE) {
			gestureHandler.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Resolve unlock type.
	 *
	 * @return the int
	 */
	private int resolveUnlockType() {
		// Example traces: DEFAULT on API 21 or later gives GESTURE; DEFAULT on API 11 to 20 gives
		// GLOWPAD; any other non-slide type on API 11 or later is kept; slide, or any type below
		// API 11, gives the literal 1.
		int unlockType = AdendaAgent.getUnlockType(this);
		if (unlockType != AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				unlockType = AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE;
			}
			else if (unlockType == AdendaAgent.ADENDA_UNLOCK_TYPE_DEFAULT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				unlockType = AdendaAgent.ADENDA_UNLOCK_TYPE_GLOWPAD;
			}
    	}
		else {
			unlockType = 1;
		}
		
		return unlockType;
	}

	/**
	 * Set full screen or hide the system ui.
	 */
	@SuppressLint("NewApi") 
	private void applyImmersiveFlags() {
		// Runs only on API 16 and later with a decor view; the theme attribute decides, accepting
		// a boolean or exactly the string true, and a missing attribute means no change.
		if (Build.VERSION.SDK_INT >= 16 && 
				getWindow() != null && getWindow().getDecorView() != null) {
			TypedValue value = new TypedValue();
			boolean retVal = getTheme().resolveAttribute(R.attr.immersive_sticky_fullscreen, value, true);
			boolean apply = false;
			
			if (retVal) {
				if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
					apply = value.data != 0 ? true : false;
				}
				else if (value.type == TypedValue.TYPE_STRING) {
					apply = "true".contentEquals(value.string);
				}
				else {
					apply = false;
				}
			}
			
			// Sticky immersive mode with hidden status and navigation bars; onWindowFocusChanged
			// applies it again on every gain of focus.
			if (apply) {
				int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				getWindow().getDecorView().setSystemUiVisibility(flags);
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyImmersiveFlags();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the helper activity started for result has returned
		if (requestCode == 415) {
			// Only the request code used in launchActionIntent is handled; the fragment is told
			// the action was followed, whatever the resultCode, before the activity finishes.
			AdendaFragmentInterface fragmentInterface = getFragmentInterface();
			if (fragmentInterface != null) {
				fragmentInterface.onActionFollowedAndLockScreenDismissed();
			}
			stopAndFinish();
		}
	}

        
	/**
	 * Builds the impression urls, stamped with the current date.
	 *
	 * @param adParams the ad params
	 * @return the array list
	 */
	protected static ArrayList<String> buildImpressionUrls(AdParams adParams) {
    	if (adParams != null && adParams.getImpressionUrls() != null) {
    		ArrayList<String> impressionArray = new ArrayList<String>();
    		// Formatted once, so every URL in the batch carries the same minute-precision
    		// timestamp with a numeric zone offset; the US locale keeps the output in ASCII
    		// digits.
    		String datePrinted = new SimpleDateFormat( "yyyy-MM-dd HH:mmZ", Locale.US).format(new Date());
    		
    		for (String impressionUrl : adParams.getImpressionUrls()) {
    			// Null or empty entries are skipped, so the list may be empty. The method returns
    			// null when adParams is null or carries no impression list.
    			if (impressionUrl != null && !impressionUrl.isEmpty()) {
	    			// The timestamp is added as the adendaDP query parameter, and any query
	    			// parameters already in the URL are kept.
	    			Uri.Builder uriBuilder = Uri.parse(impressionUrl).buildUpon();
	    			Uri uri = uriBuilder.appendQueryParameter("adendaDP", datePrinted).build();
	    			impressionArray.add(uri.toString());
    			}
    		}
    		
    		return impressionArray;
    	}
    	
    	return null;
    	
    }
    
	/**
	 * Resolve an action intent based on preset action intent from server and host app's package name. 
	 *
	 * @return the intent
	 */
    private Intent resolveActionIntent() {
    	Intent actionIntent = fetchActionIntent();
    	// Only a non-empty target URL is used; otherwise the host app's package name goes to the
    	// same resolver.
    	if (actionIntent == null && adParams != null && adParams.getTargetUrl() != null && !adParams.getTargetUrl().isEmpty()) {
    		actionIntent = AdendaGlobal.getActionIntentFromString(this, adParams.getTargetUrl());
		}
		else if (actionIntent == null) {
			actionIntent = AdendaGlobal.getActionIntentFromString(this, getPackageName());
		}
    	
    	return actionIntent;
    }
    
    
    /**
	 * Inflates the appropriate layout according to the user's unlock selection.
	 */
	private void setLayoutForUnlockType() {
		// Each unlock type inflates its own layout; any value not listed, including glowpad, gets
		// the glowpad layout.
		switch (unlockType) {
		case AdendaAgent.ADENDA_UNLOCK_TYPE_NONE:
			setContentView(R.layout.adenda_main_none);
			break;
			
		case AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE:
			setContentView(R.layout.adenda_main);
			break;
			
    	case AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE:
    		setContentView(R.layout.adenda_main_gesture);
    		break;
			
		default:
			setContentView(R.layout.adenda_main_glowpad);
			break;
		}
		
		// Binding right after inflation connects the widget's callbacks to this activity before
		// any user interaction.
		bindUnlockWidget();
	}

	/**
	 * Attempts to bind the unlock widget view , if exists in the current inflated layout,
	 * to this (activity) as interface implementation.
	 *
	 * @return the view
	 */
	private View bindUnlockWidget() {
		View unlockWidget = findUnlockWidget();
		// A view with that id that is not an AdendaUnlockWidget counts as absent and null is
		// returned.
		if (unlockWidget != null && AdendaUnlockWidget.class.isInstance(unlockWidget)) {
			((AdendaUnlockWidget) unlockWidget).setAdendaUnlockInterface(this);
		}
		else {
			unlockWidget = null;
		}
		
		return unlockWidget;
	}
	
	/**
	 * Find the unlock widget view if present on the inflated view tree. 
	 *
	 * @return the view
	 */
	private View findUnlockWidget() {
		// The id is looked up by name in the host package's resources rather than through the R
		// class; a name that is not found yields id 0.
		return findViewById(getResources().getIdentifier("adenda_unlock_widget", "id", getPackageName()));
	}
	
	/**
	 * The Class UserPresentReceiver.
	 */
	class UserPresentReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A user-present broadcast, sent once the user gets past the system keyguard, triggers
			// the same plain unlock as the widget.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				simpleUnlock();
			}
		}
	}
	
	/**
	 * The Class CallStateListener.
	 */
	class CallStateListener extends PhoneStateListener {
		
		/* (non-Javadoc)
		 * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) { 
			super.onCallStateChanged(state, incomingNumber);
			// Only going off hook finishes the activity, directly and without stopAndFinish;
			// ringing and idle are ignored.
			switch (state) {
		   case TelephonyManager.CALL_STATE_OFFHOOK:
		        System.out.println ("call Activity off hook");
		        finish();
		       break;
		   default:
		       break;
			}
		}
	
	}
	
	/**
	 * Show the date time fragment.
	 */
	 private void showDateTimeFragment() {
     	DateTimeFragment dateTimeFragment;
         // Skipped when the holder is absent, for example after full-screen custom content removed
         // it.
         View dateTimeFragmentPlaceHolder = findViewById(R.id.date_time_fragment_holder);
         if (dateTimeFragmentPlaceHolder != null) {
         	dateTimeFragment = DateTimeFragment.newInstance(null, null, true);
         	getSupportFragmentManager().beginTransaction()
         		.replace(R.id.date_time_fragment_holder, dateTimeFragment)
         		.commit();
         }
     }
	
	 
	
	/**
	 * Register user present receiver.
	 */
	private void registerUserPresentReceiver() {
		// The instance is kept in a field so onDestroy can unregister it.
		userPresentReceiver = new UserPresentReceiver();
        IntentFilter userPresentIntentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, userPresentIntentFilter);
	}
}
