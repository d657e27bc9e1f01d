/*
 * Gathers the SDK's Android helpers: static methods read the package manager, manifest meta-data
 * and connectivity, build launch, camera and view intents, and keep small settings (keyguard flag,
 * location, advertising ID) in MultiprocessPreferences with synchronous commits. Instance methods
 * need the Context given to the constructor and decode ad bitmaps from either a bundled asset
 * folder or a saved file. Image loading goes through a StreamProvider that is opened twice, once
 * to read bounds and once to decode at a sample size fitted to the screen.
 * getActionIntentFromString ties the intent builders together by choosing one from the form of an
 * action string.
 */
package sdk.adenda.modules;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import sdk.adenda.data.AdendaContext;

public class AdendaGlobal
{
	public static final boolean DEBUG = false;
	/**
	 * Query parameter name that getActionIntentFromString appends to URL actions, carrying the
	 * current time.
	 */
	public static final String ADENDA_DATE_DP_PARAM = "adendaDP";
	public static final String ADENDA_FIRST_TIME = "first_time_app_launched";
	public static final String ADENDA_FIRST_TIME_REWARD = "first_time_reward";
	/**
	 * Lies outside every valid latitude and longitude, so a getter returning it means no
	 * coordinate was ever stored.
	 */
	public static final float ADENDA_LAT_LONG_DEFAULT = -360;
	public static final String ADENDA_APP_ID = "adenda_app_id";
	public static final String ADENDA_APP_KEY = "adenda_app_key";
	/**
	 * Preference key read by getDynamicResIds; nothing in this class writes it.
	 */
	public static final String ADENDA_DYNAMICALLY_LOAD_RES = "adenda_dynamically_load_res";
	public static final String ADENDA_LAST_CACHE_CLEANUP = "last_cache_cleanup";
	
	public static final String UNITY_DEFAULT_ICON_NAME = "app_icon";
	
	/**
	 * Used by the instance methods for the window manager and the asset manager.
	 */
	private Context appContext;
	// The asset ad this instance shows, so both decode passes of getLocalAdImage read one file.
	private final int localAdPick = new Random().nextInt(Integer.MAX_VALUE);

	public AdendaGlobal(Context context)
	{
		appContext = context;
	}

	/**
	 * commit() writes synchronously, so the value is visible to getLockscreenDismissKeyguard as
	 * soon as this returns; the getter defaults to false when unset.
	 */
	public static void setLockscreenDismissKeyguard(Context context, boolean dismissKeyguard)
	{
		MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
				.putBoolean("adenda_lockscreen_dismiss_keyguard", dismissKeyguard).commit();
	}

	public static boolean getLockscreenDismissKeyguard(Context context)
	{
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getBoolean("adenda_lockscreen_dismiss_keyguard", false);
	}
	
	public static boolean getDynamicResIds(Context context)
	{
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getBoolean(ADENDA_DYNAMICALLY_LOAD_RES, false);
	}

	/**
	 * Returns the package's label, or "(unknown)" when the package manager cannot find the calling
	 * package.
	 */
	public static String getApplicationName(Context context)
	{
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Couldn't find application!";

			Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);

			ai = null;
		}
		return ai != null ? (String) pm.getApplicationLabel(ai) : "(unknown)";
	}

	/**
	 * Any package the package manager can resolve counts as installed; only NameNotFoundException
	 * yields false.
	 */
	public static boolean isAppInstalled(Context context, String packagename)
	{
		final PackageManager pm = context.getPackageManager();
		boolean isInstalled = true;
		try
		{
			pm.getApplicationInfo(packagename, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isInstalled = false;
		}

		return isInstalled;
	}

	/**
	 * Returns the manifest icon resource ID, or -1 when the package lookup fails.
	 */
	public static int getApplicationIconId(Context context)
	{
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		int iconResId;
		try
		{
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Couldn't find application icon!";

			Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);

			ai = null;
		}

		iconResId = ai != null ? ai.icon : -1;
		return iconResId;
	}
	
	/**
	 * Path inside the assets root, joined with the platform separator, that getLocalAdInputStream
	 * lists for local ad images.
	 */
	public static String getAssetImgSubFolder()
	{
		return "Adenda" + File.separator + "CustomImages";
	}
	
	/**
	 * Both decode passes call getLocalAdInputStream, which picks the file from localAdPick, so
	 * bounds and pixels come from the same asset.
	 */
	public Bitmap getLocalAdImage() throws IOException
	{
		return getAdImage(new StreamProvider()
		{
			@Override
			public InputStream openStream()
			{
				return getLocalAdInputStream();
			}
		});
	}
	
	/**
	 * Looks the file name up under AdendaContext's ad image directory and decodes it like any
	 * saved image.
	 */
	public Bitmap getAdendaAdImage(String imageFile) throws IOException
	{
		String filePath = AdendaContext.getAdImageDir() + File.separator + imageFile;
		return getSavedImage(filePath);
	}
	
	/**
	 * Each openStream call creates a new FileInputStream on the path; a null or missing path gives
	 * a null stream and so a null bitmap.
	 */
	public Bitmap getSavedImage(final String path) throws IOException
	{		
		return getAdImage(new StreamProvider()
		{
			@Override
			public InputStream openStream()
			{
				return openSavedAdStream(path);
			}
		});
	}
	
	/**
	 * Returns null when the first stream is null or decoding runs out of memory. When no window
	 * manager is available, options stays null and the image decodes at full size.
	 */
	public Bitmap getAdImage(StreamProvider streamProvider) throws IOException
	{
		Bitmap ldpiImgBitmap = null;		
				
		InputStream stream = streamProvider.openStream();
				
		if (stream != null)
		{
			WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			BitmapFactory.Options options = null;
	
			if (wm != null)
			{
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
	
				options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the decode only fills outWidth and outHeight,
				// letting the sample size be chosen before any pixels are allocated.
				options.inJustDecodeBounds = true;
	
				Bitmap imgBitmap = BitmapFactory.decodeStream(stream, null, options);
				if (imgBitmap != null)
					imgBitmap.recycle();
	
				// Fits the image's bounds to the screen's pixel width and height; clearing
				// inJustDecodeBounds afterwards makes the second decode produce real pixels.
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
				options.inJustDecodeBounds = false;
			}

			// The bounds pass has consumed this stream, so it is closed and a fresh one opened for
			// the real decode.
			stream.close();
						
			stream = streamProvider.openStream();
			try
			{				
				ldpiImgBitmap = BitmapFactory.decodeStream(stream, null, options);
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
	
				// Falls back to fixed text when the error carries no message.
				String errorMsg = e != null ? e.getLocalizedMessage() : "OUT OF MEMORY!!";
				if (errorMsg == null)
					errorMsg = "OUT OF MEMORY!!";

				Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);
			}
			finally
			{
				// Closes the second stream whether decoding succeeded or not.
				stream.close();
			}
		}

		return ldpiImgBitmap;
	}
	
	/**
	 * The caller owns the returned stream and must close it; null comes back when the path is null
	 * or the file cannot be opened.
	 */
	private FileInputStream openSavedAdStream(final String path)
	{
		FileInputStream is = null;
		
		try
		{
			if (path != null)
			{
				is = new FileInputStream(path);
			}
		}
		catch (FileNotFoundException e)
		{
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "getSavedAdInputStream: Couldn't retrieve file!";

			Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);

			e.printStackTrace();
		}
		
		return is;
	}
	
	/**
	 * Picks a random file from the asset folder, the same one on each call to this instance.
	 * Returns null when the folder is empty or missing, or reading fails.
	 */
	public InputStream getLocalAdInputStream()
	{	
		try
		{
			String assetSubFolder = getAssetImgSubFolder();
			
			InputStream result = null;
			
			AssetManager amgr = appContext.getAssets();
			if (amgr != null)
			{
				String[] files = amgr.list(assetSubFolder);
				if (files != null && files.length > 0)
				{
					// localAdPick comes from nextInt(Integer.MAX_VALUE), so it is never negative
					// and the modulo stays in range; a pick of 17 with 5 files gives index 2. The
					// same pick yields the same file as long as the folder listing is unchanged.
					int index = localAdPick % files.length;
					String path = assetSubFolder + File.separator + files[index];
					
					result = appContext.getAssets().open(path);
				}
			}
			
			return result;
		}
		catch (IOException e)
		{
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "getLocalAdInputStream: IOException!";
			Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);

			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * A null launch intent is treated like a missing package, so both cases log and return null.
	 * The flags keep the launched activity out of history and recents and reuse it when already on
	 * top.
	 */
	public static Intent getAppIntent(Context context, String packagename)
	{
		Intent launchIntent;
		try
		{
			final PackageManager pm = context.getPackageManager();

			launchIntent = pm.getLaunchIntentForPackage(packagename);
			if (launchIntent == null)
				throw new PackageManager.NameNotFoundException();

			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Package name not found!";
			Log.e(AdendaGlobal.class.getSimpleName(), errorMsg);
			launchIntent = null;
		}

		return launchIntent;
	}

	/**
	 * Check the network connection status of this device.
	 */
	public static int getConnectivityStatus(Context context)
	{
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork == null)
			return -1;

		if (!activeNetwork.isConnected())
			return -1;

		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			return ConnectivityManager.TYPE_WIFI;

		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			return ConnectivityManager.TYPE_MOBILE;

		return activeNetwork.getType();
	}

	/**
	 * Generates a MD5 hash of the given string.
	 * 
	 * @param s
	 * @return 32-char MD5 hash
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMD5Hash(String s) throws NoSuchAlgorithmException
	{

		// MD5 always yields 16 bytes, i.e. 32 hex digits.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		StringBuilder md5Hash = new StringBuilder();

		// getBytes() uses the platform default charset, so non-ASCII input hashes by that
		// encoding.
		md.update(s.getBytes());
		byte[] digest = md.digest();
		// Signum 1 makes the digest a positive number, so no minus sign can appear in the hex
		// text.
		BigInteger bigInt = new BigInteger(1, digest);
		String hashtext = bigInt.toString(16);

		// toString(16) drops leading zeros; a digest whose first byte is 0x0a prints as 31 digits
		// and gets one "0" prepended here.
		while (hashtext.length() < 32)
		{
			hashtext = "0" + hashtext;
		}
		md5Hash.append(hashtext);

		return md5Hash.toString();
	}
	
	/**
	 * Reads the adenda_app_id meta-data entry from the app's manifest; null when it is absent.
	 */
	public static String getAppId(Context context)
	{		
		String value = getMetaDataValue(context, ADENDA_APP_ID);
		
		return value;
	}
	
	/**
	 * Reads the adenda_app_key meta-data entry from the app's manifest; null when it is absent.
	 */
	public static String getAppKey(Context context)
	{
		return getMetaDataValue(context, ADENDA_APP_KEY);
	}
	
	/**
	 * Returns null when the package lookup fails, the manifest has no meta-data bundle, or the key
	 * is not stored as a string.
	 */
	private static String getMetaDataValue(Context context, String key)
	{
		String value = null;

		try
		{
			ApplicationInfo applicationInfo =
					context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			Bundle metaData = applicationInfo.metaData;

			if (metaData != null)
			{
				value = metaData.getString(key);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			final String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "getAdendaValue: Could not find parameter name!";
			Log.e("getAdendaValue: " + key, errorMsg);
		}

		return value;
	}

	/** Check if this device has a camera */
	public static boolean checkCameraHardware(Context context)
	{
		final boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		return hasCamera;
	}

	/** Builds a launcher intent for the activity that handles image capture, or null if none resolves. */
	public static Intent getCameraIntent(Context context)
	{
		Intent intent = null;

		PackageManager pm = context.getPackageManager();

		if (pm != null)
		{
			Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			ResolveInfo ri = pm.resolveActivity(camIntent, 0);

			if (ri != null)
			{
				intent = new Intent();
				// Targets the resolved camera activity by component and starts it as a main
				// launcher entry, so the camera app opens normally instead of being asked for a
				// capture result.
				intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		}

		return intent;
	}

	/**
	 * The filter matches both screen-on and screen-off broadcasts; priority sets its order among
	 * receivers of ordered broadcasts.
	 */
	public static IntentFilter getScreenOffIntentFilter(int priority)
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.setPriority(priority);

		return filter;
	}

	/**
	 * The preference acts as a cache: a stored "N/A" means an earlier lookup failed and returns
	 * null without retrying, while no stored value triggers a reflective lookup through Play
	 * services, whose result or "N/A" is then stored.
	 */
	public static String getGoogleAdId(Context context)
	{
		final String ADENDA_USER_AD_ID = "adenda_user_ad_id";
		
		String adId = null;

		adId = MultiprocessPreferences.getDefaultSharedPreferences(context).getString(ADENDA_USER_AD_ID, null);
		
		
		if(adId != null && (adId.contentEquals("N/A")))
		{
			adId = null;
		}
		else if(adId == null)
		{
			try
			{
				Class<?> advIdClientCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				
				if(advIdClientCls == null)
					return adId;
				
				Method getAdvertisingIdInfoMthd = advIdClientCls.getDeclaredMethod("getAdvertisingIdInfo", new Class[] { Context.class });

				Object obj = null;
				if (getAdvertisingIdInfoMthd != null)
				{
					// getAdvertisingIdInfo is static, so it is invoked with a null receiver; obj
					// is still null here.
					obj = getAdvertisingIdInfoMthd.invoke(obj, context);
				}

				Method getIdMthd = null;
				if (obj != null)
				{
					getIdMthd = obj.getClass().getDeclaredMethod("getId", new Class[] {});
				}

				if (getIdMthd != null)
				{
					// getId is looked up on the runtime class of the returned info object and
					// called with no arguments.
					adId = (String) getIdMthd.invoke(obj, new Object[] {});
				}
			}
			catch (ClassNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			
			// Any failure stores "N/A", so later calls skip the reflective lookup until this
			// preference is cleared.
			MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
					.putString(ADENDA_USER_AD_ID, adId != null ? adId : "N/A").commit();
		}
		
		return adId;
	}

	public static Intent getActionIntentFromString(Context context, String action)
	{
		Intent intent = null;

		if (action != null && !action.isEmpty() && (action.contains("http://") || action.contains("https://")))
		{
			// Add date and time param
			final String dateFormatted = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US).format(new Date());

			// Appends the adendaDP parameter with the current time in "yyyy-MM-dd HH:mmZ" form;
			// the URI builder encodes the space and the zone sign.
			action = Uri.parse(action).buildUpon().appendQueryParameter(ADENDA_DATE_DP_PARAM, dateFormatted).build().toString();

			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(action));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		else if (action != null && action.contentEquals(MediaStore.ACTION_IMAGE_CAPTURE))
		{
			intent = getCameraIntent(context);
			if (intent != null)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (action != null && !action.isEmpty() && action.startsWith("android."))
		{
			intent = new Intent(action);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		else if (action != null && !action.isEmpty()) // Assume the "action" is a package name if not given a URL or Intent action.
		{
			intent = getAppIntent(context, action);
		}

		return intent;
	}
	
	@SuppressLint("InlinedApi")
	public static void setUserLongitude(Context context, float longitude)
	{
		// Stored as a float; getUserLongitude returns -360 until this is called.
		MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
				.putFloat("adenda_user_longitude", longitude).commit();
	}
	
	@SuppressLint("InlinedApi")
	public static float getUserLongitude(Context context)
	{
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getFloat("adenda_user_longitude", ADENDA_LAT_LONG_DEFAULT);
	}
	
	@SuppressLint("InlinedApi")
	public static float getUserLatitude(Context context)
	{
		return MultiprocessPreferences.getDefaultSharedPreferences(context)
				.getFloat("adenda_user_latitude", ADENDA_LAT_LONG_DEFAULT);
	}
	
	@SuppressLint("InlinedApi")
	public static void setUserLatitude(Context context, float latitude)
	{
		// Stored as a float; getUserLatitude returns -360 until this is called.
		MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
				.putFloat("adenda_user_latitude", latitude).commit();
	}

	/**
	 * Supplies a fresh stream on each call, since an image is read once for its bounds and again to decode it.
	 */
	public abstract static class StreamProvider
	{
		/**
		 * May return null; getAdImage treats a null first stream as no image.
		 */
		public abstract InputStream openStream();
	}
}
