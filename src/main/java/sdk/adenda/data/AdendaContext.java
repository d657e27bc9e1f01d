package sdk.adenda.data;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Context through which the shared database lives in the SDK's folder on external storage, so
 * every host app on the device opens the same file. The ad images are kept in the same folder.
 */
public class AdendaContext extends ContextWrapper {

	public AdendaContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		File folder = new File(getStoragePath());
		folder.mkdirs();
		return new File(folder, name);
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isInitialized() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the app holds the phone-state and storage permissions that
	 * AdendaButtonHelper.checkPermissions asks for.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		return isGranted(context, Manifest.permission.READ_PHONE_STATE)
				&& isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static boolean isGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory() + File.separator + "Adenda";
	}

	public static String getAdImageDir() {
		return getStoragePath();
	}

	public static String getInternalDataPath() {
		return getStoragePath();
	}
}
