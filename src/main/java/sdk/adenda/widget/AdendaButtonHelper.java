/*
 * Drives opting the host app into and out of the lock screen. Confirmation dialogs lead to
 * startLockscreen or stopLockscreen, which each run an AsyncTask that edits the opt-in table in
 * AdendaDatabase on a background thread, starts or stops LockscreenService, and reports progress
 * through a LockscreenLaunchCallback on the UI thread. The dialog class is picked by activity type
 * and API level: support fragments for a FragmentActivity, platform fragments from Honeycomb up,
 * and plain alert dialogs below it. initializeState reads the stored opt-in rows and a
 * first-launch preference to report the current state. checkPermissions asks for whichever phone
 * and storage permissions are still missing.
 */
package sdk.adenda.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.dao.query.CloseableListIterator;
import de.greenrobot.dao.query.LazyList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.data.OptInsDao;
import sdk.adenda.data.local.CustomContent;
import sdk.adenda.data.local.CustomContentDao;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.MultiprocessPreferences;

/**
 * Static helpers only; no state is kept in fields here, everything lives in the databases and
 * preferences the methods read.
 */
public class AdendaButtonHelper {
	
	/**
	 * Non-negative results of initializeState; the ERROR_ codes below are negative, so a caller
	 * can test state < 0 to catch any failure.
	 */
	public static final int OPTED_OUT_STATE = 0;
	public static final int OPTED_IN_STATE = 1;
	
	public final static int ERROR_BAD_APP_ID = -1;
	public final static int ERROR_NO_STORAGE = -2;
	
	/**
	 * Posts to the UI thread so it can be called from any thread. The first matching branch wins,
	 * so a FragmentActivity always gets the support dialog even on newer APIs. Every branch wires
	 * the same AdendaAlertDialogFragmentListener, so OK always continues in onOkButtonPressed
	 * below, whichever dialog was shown.
	 */
	@SuppressLint("NewApi")
	protected static void launchStartLockscreenConfirmDialog(final Activity activity, final LockscreenLaunchCallback callback) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(FragmentActivity.class.isInstance(activity))
				{
					AdendaConfirmDialogSupport dialog = AdendaConfirmDialogSupport.newInstance();
					dialog.setListener(new AdendaAlertDialogFragmentListener(activity, callback));
					dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity))
				{
					AdendaConfirmDialog dialog = AdendaConfirmDialog.newInstance();
					dialog.setListener(new AdendaAlertDialogFragmentListener(activity, callback));
					dialog.show(activity.getFragmentManager(), "dialog");
				}
				else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity))
				{
					AdendaConfirmAlertDialog confirmDialog = new AdendaConfirmAlertDialog(activity);
					confirmDialog.setListener(new AdendaAlertDialogFragmentListener(activity, callback));
					confirmDialog.show();
				}
				else
				{
					Log.e(AdendaButtonHelper.class.getSimpleName(), "No Fragment-compatible Activity Found!");
				}
			}
		});
	}
	
	/**
	 * Handles OK on the start confirmation. If other installed apps already hold opt-ins, a second
	 * dialog listing them must also be accepted before startLockscreen runs; otherwise the lock
	 * screen starts at once. Cancel on either dialog changes nothing.
	 */
	public static class AdendaAlertDialogFragmentListener implements AlertDialogFragmentListener
	{
		Activity activity;
		LockscreenLaunchCallback callback;
		
		public AdendaAlertDialogFragmentListener(Activity activity, LockscreenLaunchCallback callback)
		{
			this.activity = activity;
			this.callback = callback;
		}
		
		@Override
		@SuppressLint("NewApi")
		public void onOkButtonPressed(String tag) {
			// Null when the database cannot be opened; that is treated like an empty list, so the
			// lock screen starts directly.
			ArrayList<OptIn> optedApps = loadInstalledOptIns();
			boolean showOptedInDialog = optedApps != null && !optedApps.isEmpty();
			
			// Same dialog-type choice as launchStartLockscreenConfirmDialog; the inner listener
			// only starts the lock screen on OK, and cancel leaves everything as it was.
			if(showOptedInDialog && FragmentActivity.class.isInstance(activity))
			{
				AdendaOptedInDialogSupport dialog = AdendaOptedInDialogSupport.newInstance(optedApps);
				dialog.setListener(new AlertDialogFragmentListener(){
					@Override
					public void onOkButtonPressed(String tag) {
						startLockscreen(activity, callback);
					}
					@Override
					public void onCancelButtonPressed(String tag) {}
				});
				dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "opt_in_dialog");
			}
			else if(showOptedInDialog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity))
			{
				AdendaOptedInDialog dialog = AdendaOptedInDialog.newInstance(optedApps);
				dialog.setListener(new AlertDialogFragmentListener(){
					@Override
					public void onOkButtonPressed(String tag) {
						startLockscreen(activity, callback);
					}
					@Override
					public void onCancelButtonPressed(String tag) {}
				});
				dialog.show(activity.getFragmentManager(), "opt_in_dialog");
			}
			else if(showOptedInDialog && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity))
			{
				AdendaOptedInAlertDialog dialog = new AdendaOptedInAlertDialog(activity, optedApps);
				dialog.setListener(new AlertDialogFragmentListener(){
					@Override
					public void onOkButtonPressed(String tag) {
						startLockscreen(activity, callback);
					}
					@Override
					public void onCancelButtonPressed(String tag) {}
				});
				dialog.show();
			}
			else
			{
				// Reached when no other app has opted in, or when the database was unavailable.
				startLockscreen(activity, callback);
			}	
		}

		@Override
		public void onCancelButtonPressed(String tag) {}
		
		/**
		 * Returns the opt-ins of every app whose app id differs from this one and whose package is
		 * still installed. Rows for uninstalled packages are deleted while iterating, so this read
		 * also prunes the table. Example: rows for this app, an installed app B and a removed app
		 * C yield [B], and C's row is deleted.
		 */
		private ArrayList<OptIn> loadInstalledOptIns()
		{
			AdendaDatabase adendaDb = AdendaDatabase.getInstance(activity);
			if(adendaDb == null)
			{
				return null;
			}
			
			ArrayList<OptIn> optinList = new ArrayList<OptIn>();
			
			String appId = AdendaGlobal.getAppId(activity);
			CloseableListIterator<OptIn> installIt = adendaDb.optInsDao.queryBuilder().where(OptInsDao.Properties.App_id.notEq(appId)).listIterator();
			while(installIt.hasNext())
			{
				OptIn optin = installIt.next();
				if(AdendaGlobal.isAppInstalled(activity, optin.getAppPackage()))
				{
					optinList.add(optin);
				}
				else
				{
					adendaDb.optInsDao.delete(optin);
				}
			}
			// The greenDAO iterator holds an open cursor, so it is closed explicitly; a close
			// failure is only logged, and the list already built is still returned.
			try {
				installIt.close();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? 
						e.getLocalizedMessage() : "Could not close iterator!");
				e.printStackTrace();
			}
			return optinList;		
		}
	}
	
	/**
	 * Yes runs stopLockscreen; No, or cancelling the dialog, leaves the opt-in untouched.
	 */
	protected static void launchStopLockscreenConfirmDialog(final Activity activity, final LockscreenLaunchCallback callback) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {	
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Restore original lock screen?");
				builder.setCancelable(true);
				   
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						stopLockscreen(activity, callback);
					}
				});
					
				builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				});
					
				builder.show();	
			}
		});	
	}
	
	/**
	 * Posting to the UI thread lets the AsyncTask be created and executed there, since
	 * AsyncTask.execute must be called on the UI thread. The pre and post hooks run on the UI
	 * thread around the background opt-out, and the callback may be null.
	 */
	protected static void stopLockscreen(final Activity activity, final LockscreenLaunchCallback callback)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected void onPreExecute() {
						if(callback != null)
						{
							callback.onPreStopLockscreen();
						}
					}
							
					@Override
					protected Void doInBackground(Void... params) {
						optOutOfApp(activity);
						return null;
					}
							
					@Override
					protected void onPostExecute(Void result) {
						if(callback != null)
						{
							callback.onPostStopLockscreen();
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Removes one opt-in row for this app id, calls wrapAppIndex, deletes only this app's local
	 * custom content that has Gtc set, then stops LockscreenService. Without a database the
	 * cleanup is skipped, but the service is still stopped. When called through stopLockscreen
	 * this runs on a worker thread.
	 */
	public static void optOutOfApp(Context context) {
		
		AdendaDatabase adendaDb = AdendaDatabase.getInstance(context);
		if(adendaDb == null)
		{
			Intent lockscreenService = new Intent(context, LockscreenService.class);
			context.stopService(lockscreenService);
			return;
		}
		
		//remove the first opt in of this app
		String appId = AdendaGlobal.getAppId(context);
		
		// listLazy keeps a cursor open until close, which is why close follows both branches
		// below.
		LazyList<OptIn> optIns = adendaDb.optInsDao.queryBuilder().where(OptInsDao.Properties.App_id.eq(appId)).listLazy();
		if(optIns.isEmpty())
		{
			Log.e(AdendaButtonHelper.class.getSimpleName(), "Opt in list empty! THIS SHOULD NEVER HAPPEN!");
		}
		else
		{
			// Only the first row is removed; if the app id matched several rows, the rest remain.
			OptIn optIn = optIns.get(0);
			adendaDb.optInsDao.deleteByKey(optIn.getId());
		}
		optIns.close();
		adendaDb.wrapAppIndex();
		
		//destroy only GTC items, not custom items
		LocalDatabase ldb = LocalDatabase.getInstance(context);
		LazyList<CustomContent> ccList = ldb.customContentDao.queryBuilder().
				where(CustomContentDao.Properties.App_id.eq(appId), sdk.adenda.data.local.CustomContentDao.Properties.Gtc.eq(true)).listLazy();
		// An empty list skips the delete, but the lazy list is closed either way.
		if(!ccList.isEmpty())
		{
			ldb.customContentDao.deleteInTx(ccList);
		}
		ccList.close();
		
		//stop service
		final Intent lockscreenService = new Intent(context, LockscreenService.class);
		context.stopService(lockscreenService);
		
	}
	
	/**
	 * Shows a single OK that only dismisses; used when the platform is too old for the feature.
	 */
	protected static void launchApiWarningDialog(final Activity activity)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Feature not supported in this version of Android");
				builder.setCancelable(true);
				builder.setPositiveButton("OK",null);
			
				builder.show();
			}
		});
	}
	
	/**
	 * Marks the first launch and registers the opt-in. LockscreenService starts only when
	 * registration succeeds. onPostStartLockscreen fires on success; a failure fires
	 * onFailedStartLockscreen instead and shows a toast.
	 */
	protected static void startLockscreen(final Activity activity, final LockscreenLaunchCallback callback)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				new AsyncTask<Void, Void, Boolean>(){
					@Override
					protected void onPreExecute() 
					{
						if(callback != null)
						{
							callback.onPreStartLockscreen();
						}
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						// The first-launch flag is set before registration and stays set even if
						// registration fails.
						LockscreenService.setFirstLaunch(activity, true);
						// registerOptIn returns false when there is no callback, no database or no
						// user id, so opting in needs a callback that supplies getUserId.
						boolean registered = registerOptIn(activity, callback);
						if(registered)
						{
							Intent lockscreenService = new Intent(activity, LockscreenService.class);
							activity.startService(lockscreenService);
						}
						return registered;
					}
					
					@Override
					protected void onPostExecute(Boolean optedIn)
					{
						// With a null callback, registerOptIn always returns false, so the only
						// visible result is the failure toast.
						if(callback != null && optedIn)
						{
							callback.onPostStartLockscreen();
						}
						else if(callback != null)
						{
							callback.onFailedStartLockscreen();
						}
						if(!optedIn)
						{
							Toast.makeText(activity, "Error opting into Lumora!", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();	
			}
			});
		}
	
		/**
		 * Builds an OptIn from the app id, package name, application name and the user fields
		 * supplied by the callback, and stores the callback's latitude and longitude through
		 * AdendaGlobal. It then inserts or replaces the row and makes it the active entry. Returns
		 * true once the row is inserted; database exceptions are not caught here.
		 */
		private static boolean registerOptIn(Context context, final LockscreenLaunchCallback callback)
		{
			if(callback == null)
			{
				return false;
			}
			
			AdendaDatabase adendaDatabase = AdendaDatabase.getInstance(context);
			if(adendaDatabase == null)
			{
				return false;
			}
			
			String appId = AdendaGlobal.getAppId(context);
			String androidIdentifier = context.getPackageName(); 
			String appName = AdendaGlobal.getApplicationName(context);
			String userIdentifier = "";
			String dateOfBirth = "";
			String gender ="";
			
			if(context != null)
			{
				userIdentifier = callback.getUserId();
				// A null or empty user id stops before the location values or the row are stored.
				if(userIdentifier == null || userIdentifier.isEmpty())
				{
					return false;
				}
				
				dateOfBirth = callback.getUserDob();
				gender = callback.getUserGender();
				
				float latitude = callback.getUserLatitude();
				AdendaGlobal.setUserLatitude(context, latitude);
					
				float longitude = callback.getUserLongitude();
				AdendaGlobal.setUserLongitude(context, longitude);
			}
			
			OptIn optin = new OptIn();
            optin.setAppId(appId);
            optin.setAppPackage(androidIdentifier);
            optin.setAppName(appName);
            optin.setUserId(userIdentifier);
            optin.setUserDob(dateOfBirth);
            optin.setUserGender(gender);
            
            // insertOrReplace returns the row id, which the loop below looks for.
            long generatedId = adendaDatabase.optInsDao.insertOrReplace(optin);
            // The uncached list covers every app's opt-ins and reflects the insert. It is scanned
            // from the end for the new id, and the position found becomes the active index.
            // Example: ids 4, 7 and 9 with generatedId 9 give index 2; if no id matches, the index
            // is left unchanged.
            LazyList<OptIn> opts = adendaDatabase.optInsDao.queryBuilder().listLazyUncached();
            // make the newly inserted opt in the active one
            for(int i = opts.size()-1; i>=0; i--)
            {
            	OptIn opt = opts.get(i);
            	if(opt.getId().longValue() == generatedId)
            	{
            		adendaDatabase.setActiveAppIndex(i);
            		break;
            	}
            }
            return true;
		}
	
	/**
	 * Base class whose lifecycle hooks do nothing; subclasses override what they need. getUserId
	 * must be overridden to return a non-empty value, or registerOptIn refuses the opt-in. The
	 * location getters return -360 unless overridden, and that value is stored as is.
	 */
	public static class LockscreenLaunchCallback {
		
		protected void onPreStartLockscreen() {}
		protected void onPostStartLockscreen() {}
		protected void onFailedStartLockscreen() {}
		protected void onPreStopLockscreen() {}
		protected void onPostStopLockscreen() {}
	
		protected String getUserId()
		{
			return null;
		}
		
		protected String getUserGender()
		{
			return null;
		}
		
		protected String getUserDob()
		{
			return null;
		}
		
		protected float getUserLatitude()
		{
			return -360.0F;
		}
		
		protected float getUserLongitude()
		{
			return -360.0F;
		}	
	}
	
	/**
	 * Returns OPTED_IN_STATE when any opt-in row has this app id, OPTED_OUT_STATE when none does,
	 * or a negative error when the app id is missing or the database is unavailable. While the
	 * first-launch preference is still unset (it defaults to true), any existing rows for this app
	 * id are deleted and the result is opted out. The flag is then written as false, so later
	 * calls only report. Example: a first call that finds 2 leftover rows deletes both and returns
	 * 0.
	 */
	protected static int initializeState(Context context)
	{
		String appId = AdendaGlobal.getAppId(context);
		if(appId == null || appId.isEmpty())
		{
			return ERROR_BAD_APP_ID;
		}
		
		AdendaDatabase adendaDb = AdendaDatabase.getInstance(context);
		if(adendaDb == null)
		{
			return ERROR_NO_STORAGE;
		}
		
		MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
		boolean firstTime = prefs.getBoolean("first_time_app_launched", true);
		boolean optedIn = true;
		
		// optedIn starts as true but is always overwritten by this count check.
		LazyList<OptIn> optIns = adendaDb.optInsDao.queryBuilder().where(OptInsDao.Properties.App_id.eq(appId)).listLazy();
		optedIn = optIns.size() != 0;
		
		if(firstTime && optedIn) //wipe this app's opt ins on first launch
		{
			adendaDb.optInsDao.deleteInTx(optIns);
			adendaDb.wrapAppIndex();
			optedIn =  false;
		}
		if(firstTime) //switch off first launch flag
		{
			prefs.edit().putBoolean("first_time_app_launched", false).commit();
		}
		optIns.close();
		return optedIn ? OPTED_IN_STATE : OPTED_OUT_STATE;
	}
	
	/**
	 * Request code passed to requestPermissions; the activity's permission-result callback
	 * receives it.
	 */
	protected final static int PERMISSION_RESULTS = 98;
	/**
	 * Returns true only when phone-state, write-storage and read-storage access are all granted;
	 * read-storage counts as granted below Jelly Bean. Otherwise it returns false at once, with a
	 * request for the missing ones already started. If the platform asks for a rationale for any
	 * missing permission, a dialog naming those permissions comes before the request; otherwise
	 * the request is made directly.
	 */
	@SuppressLint("InlinedApi")
	public static boolean checkPermissions(final Activity activity)
	{
		boolean permissionsSet = true;
		boolean readPhoneRights = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		boolean writeExternalRights = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		
		boolean readExternalRights;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			readExternalRights = true;
		}
		else
		{
			readExternalRights = ContextCompat.checkSelfPermission(activity,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		
		if(!readPhoneRights || !writeExternalRights || !readExternalRights)
		{
			permissionsSet = false;
			final List<String> permList = new ArrayList<String>();
			// Lists, comma-joined, only the permissions that are missing and need a rationale.
			// Example: phone state and read storage both needing one give "Read Phone State, Read
			// External Storage".
			String desc = "";
			
			if(!readPhoneRights)
			{
				permList.add(Manifest.permission.READ_PHONE_STATE);
			}
			
			if(!readPhoneRights && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE))
			{
				desc +="Read Phone State";
			}
			
			if(!writeExternalRights)
			{
				permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			
			if(!writeExternalRights && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				if(!desc.isEmpty())
				{
					desc += ", ";
				}
				
				desc += "Write External Storage";
			}
			
			if(!readExternalRights)
			{
				permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if(!readExternalRights && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				if(!desc.isEmpty())
				{
					desc += ", ";
				}
				desc+="Read External Storage";
			}
			
			if(!desc.isEmpty() && !permList.isEmpty())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("This feature requires the following persmissions to continue: " + desc);
				builder.setCancelable(true);
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface d, int w) {
						
						// The list is final and captured, so the request made from the dialog is
						// the set that was missing when the check ran.
						ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), PERMISSION_RESULTS);				
					}	
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int arg1) {}		
				});
				
				builder.show();
			}
			else if(!permList.isEmpty())
			{
				ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), PERMISSION_RESULTS);	
			}
			else
			{
				displayPermissionsNeededDialog(activity);
			}
		}
		return permissionsSet;
	}
	
	/**
	 * A message with an OK that only dismisses; it does not itself open settings or request
	 * anything.
	 */
	protected static void displayPermissionsNeededDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("This feature requires phone and external storage permissions to run. Please enable "
				+ "them from the system settings");
		builder.setCancelable(true);
		builder.setPositiveButton("OK",null);
	
		builder.show();
	}
	
}
