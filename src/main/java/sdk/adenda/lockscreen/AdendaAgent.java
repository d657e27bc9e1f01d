package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.dao.query.LazyList;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.data.OptInsDao;
import sdk.adenda.data.local.CustomContent;
import sdk.adenda.data.local.CustomContentDao;
import sdk.adenda.data.local.LocalDatabase;
import sdk.adenda.data.local.UserReward;
import sdk.adenda.data.local.UserRewardsDao;
import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.BundleTypeAdapter;
import sdk.adenda.modules.MultiprocessPreferences;

public class AdendaAgent {

	/**
	 * Content type codes stored with each custom content row. The numbers are written to the
	 * database, so existing values must not be renumbered.
	 */
	public static final int TYPE_IMG_TXT_VERTICAL = 0;
	public static final int TYPE_IMG_TXT_HORIZONTAL = 1;
	public static final int TYPE_IMG_TXT_LIST = 2;
	public static final int TYPE_HTML = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_FRAGMENT = 5;
	public static final int TYPE_AD_REQUEST = 6;
	public static final int TYPE_NATIVE_FRAGMENT = 7;

	/**
	 * Also serves as the unset default for the notification icon and confirmation image
	 * preferences.
	 */
	public static final int TYPE_NONE = -1;

	public static final int ADENDA_UNLOCK_TYPE_DEFAULT = 0;
	public static final int ADENDA_UNLOCK_TYPE_SLIDE = 1;
	public static final int ADENDA_UNLOCK_TYPE_GLOWPAD = 2;
	public static final int ADENDA_UNLOCK_TYPE_GESTURE = 3;

	/**
	 * Also serves as the unset default for both glow pad resource ids.
	 */
	public static final int ADENDA_UNLOCK_TYPE_NONE = -1;

	/**
	 * These key strings name values already saved in the multiprocess preferences. Renaming one
	 * leaves earlier saved values unreadable.
	 */
	private static String notificationIconKey = "adenda_notification_icon";
	private static String confirmationTextKey = "adenda_confirmation_text";
	private static String confirmationImageKey = "adenda_confirmation_iamge";

	private static String ratioKey = "adenda_ratio";

	public static final String	ADENDA_ASSET_FOLDER_NAME = "Adenda";
	public static final String	ADENDA_ASSET_SUBFOLDER_NAME_IMGS = "CustomImages";

	/**
	 * Checks if an opt-in exists for this app.
	 * @param context the context
	 * @return returns true if the user has opted in, false otherwise
	 */
	public static boolean isOptedIn(Context context){
		AdendaDatabase adendaDb = AdendaDatabase.getInstance(context);
		boolean isOptedIn = false;
		// With no database instance the app is reported as not opted in.
		if(adendaDb!=null){
			String appId = AdendaGlobal.getAppId(context);
			// Opt-in is per app: only rows whose app id matches this app's id count.
			LazyList<OptIn> query = adendaDb.optInsDao.queryBuilder().where(OptInsDao.Properties.App_id.eq(appId)).listLazy();
			if(query != null){
				// One or more matching rows mean opted in.
				isOptedIn = !query.isEmpty();
				query.close();
			}
		}
		return isOptedIn;
	}

	/**
	 * Gets the number of custom content entries.
	 * 
	 * @param context the context
	 * @return the number of custom entries
	 */
	public static long getNumberCustomEntries(Context context){
		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Get the number of entries in the database
		return localDb.customContentDao.count();
	}

	/**
	 * Gets the custom first row id for this app.
	 * 
	 * @param context the context
	 * @return the first rowid for this app
	 */
	public static Long getFirstRowId(Context context){
		String appId = AdendaGlobal.getAppId(context);
		Long rowId = null;

		// A null or empty app id returns null without opening the local database.
		if(appId != null && !appId.isEmpty()){
			LocalDatabase localDb = LocalDatabase.getInstance(context);
			LazyList<CustomContent> query = localDb.customContentDao.queryBuilder()
					.where(CustomContentDao.Properties.App_id.eq(appId))
					.listLazy();

			// Null also comes back when no row matches this app id.
			if(query.size() > 0){
				rowId = query.get(0).getId();
			}
			query.close();
		}

		return rowId;
	}

	/**
	 * Gets the custom last row id for this app.
	 * 
	 * @param context the context
	 * @return the last rowid for this app
	 */
	public static Long getLastRowId(Context context){
		String appId = AdendaGlobal.getAppId(context);
		Long rowId = null;

		if(appId != null && !appId.isEmpty()){
			LocalDatabase localDb = LocalDatabase.getInstance(context);
			LazyList<CustomContent> query = localDb.customContentDao.queryBuilder()
					.where(CustomContentDao.Properties.App_id.eq(appId))
					.listLazy();

			int size = query.size();
			if(size > 0){
				// Takes the last element of the result, so a size of 3 reads index 2.
				rowId = query.get(size - 1).getId();
			}
			query.close();
		}

		return rowId;
	}

	@SuppressLint("InlinedApi")
	public static void setAdendaRatio(Context context, int ratio){
		// Values outside 0 to 100 are ignored without any error and the previous ratio stays, so
		// 150 leaves it unchanged.
		if(ratio >=0 && ratio <=100){
			MultiprocessPreferences.getDefaultSharedPreferences(context)
					.edit()
					.putInt(ratioKey, ratio)
					.commit();
		}
	}

	@SuppressLint("InlinedApi")
	public static int getAdendaRatio(Context context){
		// Reads 100 until a ratio has been set.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getInt(ratioKey, 100);
	}

	/**
	 * Set the notification dialog icon (optional)
	 * @param context the context
	 * @param resourceId the id of the drawable resource
	 */
	@SuppressLint("InlinedApi")
	public static void setAdendaNotificationIcon(Context context, int resourceId){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
				.edit()
				.putInt(notificationIconKey, resourceId)
				.commit();
	}

	@SuppressLint("InlinedApi")
	public static int getAdendaNotificationIcon(Context context){
		// Reads TYPE_NONE (-1) until an icon has been set.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getInt(notificationIconKey, TYPE_NONE);
	}

	/**
	 * Set the confirmation dialog text (optional)
	 * @param context the context
	 * @param confirmationText the text to display for the confirmation dialog
	 */
	@SuppressLint("InlinedApi")
	public static void setAdendaConfirmationText(Context context, String confirmationText){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
				.edit()
				.putString(confirmationTextKey, confirmationText)
				.commit();
	}

	@SuppressLint("InlinedApi")
	public static String getAdendaConfirmationText(Context context){
		// Reads null until a text has been set.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getString(confirmationTextKey, null);
	}

	public static void setAdendaConfirmationImage(Context context, String imageName){

		// getIdentifier returns 0 when this package has no drawable of that name, and that 0 is
		// stored as is. The getter then returns 0, not TYPE_NONE.
		int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

		setAdendaConfirmationImage(context, imageId);
	}

	/**
	 * Set the confirmation dialog image (optional)
	 * @param context the context
	 * @param resourceId the id of the drawable resource
	 */
	@SuppressLint("InlinedApi")
	public static void setAdendaConfirmationImage(Context context, int resourceId){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
				.edit()
				.putInt(confirmationImageKey, resourceId)
				.commit();
	}

	@SuppressLint("InlinedApi")
	public static int getAdendaConfirmationImage(Context context){
		// Reads TYPE_NONE (-1) until an image has been set.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getInt(confirmationImageKey, TYPE_NONE);
	}

	/**
	 * Adds an image custom content with the given image index, using the
	 * app's package name.
	 * 
	 * @param context the context
	 * @param imgIndex the image index
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, int imgIndex, String resName, boolean forceReplace){
		return addImageResource(context, imgIndex, null, resName, forceReplace);
	}

	/**
	 * Adds an image custom content with the given image index and tag, using
	 * the app's package name.
	 * 
	 * @param context the context
	 * @param imgIndex the image index
	 * @param tag a tag for the row content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, int imgIndex, String tag, String resName, boolean forceReplace){
		return addImageResource(context, imgIndex, tag, context.getPackageName(), resName, forceReplace);
	}

	/**
	 * Adds an image custom content with the given image index, tag and
	 * package name.
	 * 
	 * @param context the context
	 * @param imgIndex the image index
	 * @param tag a tag for the row content
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, int imgIndex, String tag, String packageName, String resName, boolean forceReplace){
		String appId = AdendaGlobal.getAppId(context);
		// Index-based images fill only the image index slot, and the drawable name and url slots
		// stay null.
		long rowId = insertCustomContent(context, tag, imgIndex,
				null, null, TYPE_IMG_TXT_VERTICAL, appId, packageName, resName, forceReplace);
		return rowId;
	}

	/**
	 * Adds an image custom content with the given drawable name, using the
	 * app's package name.
	 * 
	 * @param context the context
	 * @param drawableName the name of the drawable
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, String drawableName, String resName, boolean forceReplace){
		return addImageResource(context, drawableName, null, resName, forceReplace);
	}

	/**
	 * Adds an image custom content with the given drawable name and tag,
	 * using the app's package name.
	 * 
	 * @param context the context
	 * @param drawableName the name of the drawable
	 * @param tag a tag for the row content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, String drawableName, String tag, String resName, boolean forceReplace){
		return addImageResource(context, drawableName, tag, context.getPackageName(), resName, forceReplace);
	}

	/**
	 * Adds an image custom content with the given drawable name, tag and
	 * package name.
	 * 
	 * @param context the context
	 * @param drawableName the name of the drawable
	 * @param tag a tag for the row content
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addImageResource(Context context, String drawableName, String tag, String packageName, String resName, boolean forceReplace){
		// Drawable-name images leave the index and url slots null.
		long rowId = insertCustomContent(context, tag, null,
				drawableName, null, TYPE_IMG_TXT_VERTICAL, AdendaGlobal.getAppId(context), packageName, resName, forceReplace);
		return rowId;
	}

	/**
	 * Adds a remote image custom content with the given url, using the app's
	 * package name.
	 * 
	 * @param context the context
	 * @param url the url of the image
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addRemoteImageResource(Context context, String url, String resName, boolean forceReplace){
		return addRemoteImageResource(context, url, null, resName, forceReplace);
	}

	/**
	 * Adds a remote image custom content with the given url and tag, using
	 * the app's package name.
	 * 
	 * @param context the context
	 * @param url the url of the image
	 * @param tag a tag for the row content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addRemoteImageResource(Context context, String url, String tag, String resName, boolean forceReplace){
		return addRemoteImageResource(context, url, tag, context.getPackageName(), resName, forceReplace);
	}

	/**
	 * Adds a remote image custom content with the given url, tag and package
	 * name.
	 * 
	 * @param context the context
	 * @param url the url of the image
	 * @param tag a tag for the row content
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addRemoteImageResource(Context context, String url, String tag, String packageName, String resName, boolean forceReplace){
		// Remote images put the url in the html slot, the same slot that HTML content and video
		// urls use.
		long rowId = insertCustomContent(context, tag, null,
				null, url, TYPE_IMG_TXT_VERTICAL, AdendaGlobal.getAppId(context), packageName, resName, forceReplace);
		return rowId;
	}
	/**
	 * Inserts a new row of custom content into the database.
	 * 
	 * @param context the context
	 * @param tag a tag for the row content
	 * @param imgIndex the image index
	 * @param drawableName the name of the drawable
	 * @param htmlString the html string or url of the content
	 * @param type the type of the content
	 * @param appId the app id for this
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	private static long insertCustomContent(Context context, String tag, Integer imgIndex, 
			String drawableName, String htmlString, int type, String appId,
			String packageName, String resName, boolean forceReplace){

		// Create a new CustomContent object
		CustomContent content = new CustomContent(null, tag, imgIndex, drawableName, htmlString, type,
				appId, packageName, resName, forceReplace);

		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Insert our content into the database
		localDb.customContentDao.insertOrReplace(content);

		// Notify the lockscreen service
		notifyLockscreenService(context);

		// Return the id of the created row
		return content.getId();
	}

	/**
	 * Adds HTML string as custom content to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param htmlString the html string to parse
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addCustomHtmlContent(Context context, String htmlString, 
			String resName, boolean forceReplace){
		return addCustomHtmlContent(context, htmlString, context.getPackageName(), resName, forceReplace);
	}

	/**
	 * Adds HTML string as custom content to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param htmlString the html string to parse
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addCustomHtmlContent(Context context, String htmlString, 
			String packageName, String resName, boolean forceReplace){
		String appId = AdendaGlobal.getAppId(context);

		// Create a new CustomContent object
		CustomContent content = new CustomContent(null, null, null, null, htmlString, TYPE_HTML,
				appId, packageName, resName, forceReplace);

		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Insert our content into the database
		localDb.customContentDao.insertOrReplace(content);

		// Notify the lockscreen service
		notifyLockscreenService(context);

		// Return the id of the created row
		return content.getId();
	}

	/**
	 * Adds a URL string as custom content to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param url the url string to parse
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addCustomVideoContent(Context context, String url, 
			String resName, boolean orientation, boolean forceReplace){
		return addCustomVideoContent(context, url, context.getPackageName(), resName, orientation, forceReplace);
	}

	/**
	 * Adds a URL string as custom content to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param url the url string to parse
	 * @param packageName the package name stored with the content
	 * @param resName the resource name
	 * @return the database id of the created row
	 */
	public static long addCustomVideoContent(Context context, String url, 
			String packageName, String resName, boolean orientation, boolean forceReplace){
		// Video rows keep the orientation flag in the image index slot, as 1 for true and 0 for
		// false, and keep the url in the html slot.
		String appId = AdendaGlobal.getAppId(context);

		// Create a new CustomContent object
		CustomContent content = new CustomContent(null, null, (orientation ? 1 : 0), 
				null, url, TYPE_VIDEO,
				appId, packageName, resName, forceReplace);

		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Insert our content into the database
		localDb.customContentDao.insertOrReplace(content);

		// Notify the lockscreen service
		notifyLockscreenService(context);

		// Return the id of the created row
		return content.getId();
	}

	/**
	 * Adds a Fragment to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param tag a tag for the row content
	 * @param name the short name of the fragment class
	 * @param args the arguments for the fragment
	 * @return the database id of the created row
	 */
	public static long addCustomFragmentContent(Context context, String tag, 
			String name, Bundle args, String resName, boolean forceReplace ){
		// insertAtSecondPosition defaults to false, so the row gets a new id.
		return addCustomFragmentContent(context, tag, name, args, resName,
				forceReplace, false);
	}

	/**
	 * Adds a Fragment to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param rowId the id of the content row, or null for a new id
	 * @param tag a tag for the row content
	 * @param name the short name of the fragment class
	 * @param args the arguments for the fragment
	 * @return the database id of the created row
	 */
	public static long addCustomFragmentContent(Context context, Long rowId, String tag, 
			String name, Bundle args, String resName, boolean forceReplace){
		// Rows added through this overload always use TYPE_FRAGMENT. The protected overload lets a
		// caller pick another type.
		return addCustomFragmentContent(context, rowId, tag, name, args, resName,
				forceReplace, TYPE_FRAGMENT);
	}

	/**
	 * Adds a Fragment to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param rowId the id of the content row, or null for a new id
	 * @param tag a tag for the row content
	 * @param name the short name of the fragment class
	 * @param args the arguments for the fragment
	 * @param resName the name of the resources
	 * @param forceReplace true if you want this content to replace the current main content
	 * (e.g. Banner)
	 * @param type the type of the content to add
	 * @return the database id of the created row
	 */
	protected static long addCustomFragmentContent(Context context, Long rowId, String tag, 
			String name, Bundle args, String resName, boolean forceReplace, Integer type){
		long contentId = insertCustomFragmentContent(context, rowId,
				tag, name, args, resName, forceReplace, type);
		return contentId;
	}
	/**
	 * Fragment rows fill the constructor slots differently from image rows. The fragment name goes
	 * in the second slot, which holds the tag for images. The tag goes in the eighth slot, which
	 * holds the package name for images. The arguments go in the html slot as JSON. Code reading
	 * fragment rows must follow this layout.
	 */
	private static long insertCustomFragmentContent(Context context, Long rowId, String tag, 
			String name, Bundle args, String resName, boolean forceReplace, Integer type){
		String appId = AdendaGlobal.getAppId(context);

		// Create the Gson object and associate it with the new type adapter
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registering the factory makes Gson write the Bundle through BundleTypeAdapter.
		gsonBuilder.registerTypeAdapterFactory(BundleTypeAdapter.FACTORY);
		Gson gson = gsonBuilder.create();

		// Null args store null JSON, not an empty object.
		String json = (args != null ? gson.toJson(args) : null);

		// Create a new CustomContent object
		CustomContent content = new CustomContent(rowId, name, null, null, json, type,
				appId, tag, resName, forceReplace);

		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Insert our content into the database
		localDb.customContentDao.insertOrReplace(content);

		// Notify the lockscreen service
		notifyLockscreenService(context);

		// Return the id of the created row
		return content.getId();
	}

	/**
	 * Adds a Fragment to be shown on the lockscreen.
	 * 
	 * @param context the context
	 * @param tag a tag for the row content
	 * @param name the short name of the fragment class
	 * @param args the arguments for the fragment
	 * @param forceReplace true if you want this content to replace the current main content
	 * (e.g. Banner)
	 * @param insertAtSecondPosition true to store the content with the id just before the first row id
	 * @return the database id of the created row
	 */
	public static long addCustomFragmentContent(Context context, String tag, 
			String name, Bundle args, String resName, boolean forceReplace, boolean insertAtSecondPosition){
		// If we should insert at second position
		Long insertAtFirstPosition = null;
		if(insertAtSecondPosition){
			Long firstIndex = AdendaAgent.getFirstRowId(context);
			// With no row for this app, or a first id of 0 or less, the id stays null, which the
			// rowId overload documents as asking for a new id.
			if(firstIndex != null && firstIndex > 0){
				// The new row gets an explicit id one below the current first id, so a first id of
				// 5 gives 4 and a first id of 1 gives 0.
				insertAtFirstPosition = firstIndex -1;
			}
		}

		// Because insertAtFirstPosition is declared Long, this call resolves to the rowId
		// overload, not to this String-tag overload.
		long contentId = addCustomFragmentContent(context, insertAtFirstPosition,
				tag, name, args, resName, forceReplace);

		return contentId;
	}

	/**
	 * Adds an Ad request entry to the custom content.
	 * 
	 * @param context the context
	 * @return the database id of the created row
	 */
	public static long customContentAdRequest(Context context){
		// Ad request rows carry no payload: only the type and app id are set, and forceReplace is
		// false.
		String appId = AdendaGlobal.getAppId(context);

		// Create a new CustomContent object
		CustomContent content = new CustomContent(null, null, null, null, null, TYPE_AD_REQUEST,
				appId, null, null, false);

		// Get our database
		LocalDatabase localDb = LocalDatabase.getInstance(context);

		// Insert our content into the database
		localDb.customContentDao.insertOrReplace(content);

		// Notify the lockscreen service
		notifyLockscreenService(context);

		// Return the id of the created row
		return content.getId();
	}

	/**
	 * Deletes a custom content with the given row id from the database.
	 * 
	 * @param context the context
	 * @param rowId the id of the content
	 */
	public static void removeCustomContent(Context context, long rowId){
		// Unlike the add methods, deleting a row sends no refresh message to the lockscreen
		// service.
		LocalDatabase localDb = LocalDatabase.getInstance(context);
		localDb.customContentDao.deleteByKey(rowId);
	}

	/**
	 * Deletes all custom content from the database.
	 * 
	 * @param context the context
	 */
	public static void removeAllCustomContent(Context context){
		// Clearing everything also sends no refresh message.
		LocalDatabase localDb = LocalDatabase.getInstance(context);
		localDb.customContentDao.deleteAll();
	}

	@SuppressLint("InlinedApi")
	public static boolean getEnableAds(Context context){
		// Ads stay off until enabled. The foreground service and tracking flags below default to
		// on.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getBoolean("adenda_enable_ads", false);
	}

	@SuppressLint("InlinedApi")
	public static void setEnableAds(Context context, boolean enableAds){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
		.edit()
		.putBoolean("adenda_enable_ads", enableAds)
		.commit();
	}

	@SuppressLint("InlinedApi")
	public static boolean getEnableForegroundService(Context context){
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getBoolean("adenda_enable_foreground_service", true);
	}

	@SuppressLint("InlinedApi")
	public static void setEnableForegroundService(Context context, boolean enable){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
		.edit()
		.putBoolean("adenda_enable_foreground_service", enable)
		.commit();
	}

	@SuppressLint("InlinedApi")
	public static boolean getEnableCustomContentTracking(Context context){
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getBoolean("adenda_enable_impr_track", true);
	}

	/**
	 * Sets the switch to determine if custom content impressions & user actions
	 * should be tracked or not
	 * 
	 * @param enable true if the impressions should be tracked, false otherwise
	 */
	@SuppressLint("InlinedApi")
	public static void setEnableCustomContentTracking(Context context, boolean enable){
		MultiprocessPreferences.getDefaultSharedPreferences(context)
		.edit()
		.putBoolean("adenda_enable_impr_track", enable)
		.commit();
	}

	/**
	 * Sets the unlock mechanism for the unlock screen. One of
	 * - ADENDA_UNLOCK_TYPE_NONE
	 * - ADENDA_UNLOCK_TYPE_DEFAULT
	 * - ADENDA_UNLOCK_TYPE_SLIDE
	 * - ADENDA_UNLOCK_TYPE_GLOWPAD
	 * - ADENDA_UNLOCK_TYPE_GESTURE
	 * @param context
	 * @param unlockType
	 */
	@SuppressLint("InlinedApi")
	public static void setUnlockType(Context context, int unlockType){
		// Any int is stored. The value is not checked against the unlock type constants listed
		// above.
		MultiprocessPreferences.getDefaultSharedPreferences(context)
		.edit()
		.putInt("adenda_unlock_type", unlockType)
		.commit();
	}

	@SuppressLint("InlinedApi")
	public static int getUnlockType(Context context){
		// Reads ADENDA_UNLOCK_TYPE_DEFAULT until a type has been set.
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getInt("adenda_unlock_type", ADENDA_UNLOCK_TYPE_DEFAULT);
	}

	@SuppressLint("InlinedApi")
	public static void setGlowPadResources(Context context, int handleRes, int targetRes){
		// Handle and target are written in one commit, so both change together.
		MultiprocessPreferences.getDefaultSharedPreferences(context)
		.edit()
		.putInt("adenda_glowpad_handle_res", handleRes)
		.putInt("adenda_glowpad_target_res", targetRes)
		.commit();
	}

	/**
	 * Get the resource ids for the custom glow pad in the unlock screen.
	 * The two values define:
	 * - First: handle resource
	 * - Second: target resource
	 * @param context
	 * @return
	 */
	@SuppressLint("InlinedApi")
	public static Pair<Integer, Integer> getGlowPadResources(Context context){
		MultiprocessPreferences.MultiprocessSharedPreferences sp = MultiprocessPreferences.getDefaultSharedPreferences(context);
		// Each value reads ADENDA_UNLOCK_TYPE_NONE (-1) until setGlowPadResources has stored it.
		int handle = sp.getInt("adenda_glowpad_handle_res", ADENDA_UNLOCK_TYPE_NONE);
		int target = sp.getInt("adenda_glowpad_target_res", ADENDA_UNLOCK_TYPE_NONE);

		return Pair.create(handle, target);
	}

	/**
	 * Instructs Adenda to flush the content in its cache, if the user
	 * has opted in.
	 * @param context 		the context
	 */
	public static void flushContentCache(Context context) {
		// Nothing is sent for an app that has not opted in.
		if(AdendaAgent.isOptedIn(context)){
			// Message 3: clean up the cache
			sendLockscreenMessage(context, 3);
		}
	}

	/**
	 * Gets the total user reward value for the gained unlocks.
	 * 
	 * @param context the context
	 * @param usrId the current user id
	 * @return the reward, or -1 if there is none
	 */
	public static long getTotalUserReward(Context context, String usrId) {
		String appId = AdendaGlobal.getAppId(context);

		LocalDatabase localDb = LocalDatabase.getInstance(context);
		LazyList<UserReward> q = localDb.userRewardsDao.queryBuilder()
				.where(UserRewardsDao.Properties.Appid.eq(appId), UserRewardsDao.Properties.Userid.eq(usrId))
				.listLazy();

		// -1 marks that no reward row exists for this app and user pair. If several rows match,
		// only the first is read.
		long reward = -1;
		if (q != null && q.size() > 0){
			reward = q.get(0).getTotalAmountEarned();
		}
		q.close();
		return reward;
	}

	/* ******************************************************
	 *  PRIVATE METHODS
	 ******************************************************** */
	/**
	 * Notifies the lockscreen service about a change in the database.
	 * @see LockscreenService
	 * @param context the context
	 */
	private static void notifyLockscreenService(Context context){
		// Content added before opt-in is only written to the database, and no refresh message is
		// sent for it.
		if(AdendaAgent.isOptedIn(context)){
			// Message 2: refresh the content
			sendLockscreenMessage(context, 2);
		}
	}

	/**
	 * Sends a Message to the LockscreenService.
	 * @see Messenger, Message
	 * @param context the context
	 * @param what the type of the message to be sent
	 */
	private static void sendLockscreenMessage(final Context context, final int what){
		// Each call makes its own binding, which sends one message and then unbinds itself.
		ServiceConnection mServiceConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName className, IBinder service){
				// The binder only becomes available in this callback, which runs later on the main
				// thread, so sendLockscreenMessage returns before the message is sent.
				Messenger serviceMsgr 		= new Messenger(service);
				// The command code travels in what; arg1 and arg2 are set to 0.
				Message msg 				= Message.obtain(null, what, 0, 0);
				try{
					serviceMsgr.send(msg);
				} catch (RemoteException e){
					Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? 
							e.getLocalizedMessage() : "Could not send message to service!");
					e.printStackTrace();
				}

				// Unbinding runs whether or not the send failed, so a failed send does not keep
				// the service bound.
				context.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName className){
				// NO OP
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running, so binding can succeed while
		// the lockscreen service is stopped.
		boolean result = context.bindService(new Intent(context, LockscreenService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);

		// When binding fails the message is dropped, with no retry, only this log entry.
		if(!result){
			Log.e(AdendaAgent.class.getSimpleName(), "Could not bind to LockscreenService!");
		}
	}
}
