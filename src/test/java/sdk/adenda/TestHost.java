package sdk.adenda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.modules.AdendaGlobal;

/**
 * The device state the example host runs in: storage mounted, the SDK's permissions granted, a
 * fresh process (the SDK's and the local broadcasts' singletons cleared), and AsyncTasks run in
 * place.
 */
public final class TestHost {

	private TestHost() {
	}

	public static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		clear("sdk.adenda.data.AdendaDatabase", "instance", null);
		clear("sdk.adenda.data.local.LocalDatabase", "instance", null);
		clear("sdk.adenda.modules.SharedPreferencesHelper", "instance", null);
		clear("sdk.adenda.lockscreen.RetrieveAdService", "handlingIntent", false);
		clear("sdk.adenda.lockscreen.RetrieveAdService", "adSent", false);
		clear("sdk.adenda.lockscreen.AdendaReceiver", "screenOn", true);
		clear("sdk.adenda.lockscreen.LockscreenService", "serviceRunning", false);
		clear("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
		return app;
	}

	/** Opts the example host in for the example user, as AdendaButtonHelper stores it. */
	public static void optIn(Application app) {
		AdendaDatabase db = AdendaDatabase.getInstance(app);
		db.optInsDao.insertOrReplace(new OptIn(null, AdendaGlobal.getAppId(app), app.getPackageName(), "Example Host",
				"example-user", "F", "1990-01-01"));
		db.setActiveAppIndex((int) db.optInsDao.count() - 1);
	}

	/** Starts LockscreenService and lets activities bind to it, as Android does. */
	public static LockscreenService startLockscreenService(Application app) {
		ServiceController<LockscreenService> controller = Robolectric.buildService(LockscreenService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockscreenService.class),
				controller.get().onBind(null));
		controller.startCommand(0, 1);
		idle();
		return controller.get();
	}

	/** Turns the screen off and returns the lockscreen the receiver launched, or null. */
	public static Intent screenOff(Application app) {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** An opted-in device with LockscreenService running; screen off then shows the assets ad. */
	public static Application lockscreenDevice() {
		Application app = device();
		optIn(app);
		startLockscreenService(app);
		shadowOf(app).clearStartedServices();
		return app;
	}

	/** The activity the lockscreen started next, which must be LockScreenHelperActivity. */
	public static Intent helper(Application app) {
		idle();
		Intent helper = shadowOf(app).getNextStartedActivity();
		if (!helper.getComponent().getClassName().equals("sdk.adenda.lockscreen.LockScreenHelperActivity")) {
			throw new AssertionError("started " + helper);
		}
		return helper;
	}

	/** The next service started of the given class (with the given extra, if any), as Android would start it. */
	public static Intent started(Application app, Class<?> service, String extra) {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName()) && (extra == null || intent.hasExtra(extra))) {
				return intent;
			}
		}
		return null;
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, for work done on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	private static void clear(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
