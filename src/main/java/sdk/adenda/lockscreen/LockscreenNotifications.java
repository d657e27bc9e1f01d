package sdk.adenda.lockscreen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import sdk.adenda.modules.AdendaGlobal;
import sdk.adenda.modules.MultiprocessPreferences;

/**
 * This class holds the custom notifications used for Lockscreen service status and rewards earned.
 */
public class LockscreenNotifications {

	private final Context context;
	/**
	 * One static receiver shared by all instances. It resets the earned counter on click or
	 * dismiss and re-enables the disconnect notification when the daily alarm fires.
	 */
	private static final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("NOTIFICATION_CLICKED") ||
					intent.getAction().equals("NOTIFICATION_DELETED"))
			{
			MultiprocessPreferences.MultiprocessSharedPreferences preferences =
					MultiprocessPreferences.getDefaultSharedPreferences(context);
				// Zeroing makes the next earned amount start a fresh total.
				preferences.edit().putLong("notification_currency_counter", 0).commit();
			}
			if (intent.getAction().equals("NOTIFICATION_CLICKED")){
				context.startActivity(AdendaGlobal.getAppIntent(context, context.getPackageName()));
			} else if(intent.getAction().equals("ENABLE NOTIFICATION ACTION")){
				MultiprocessPreferences.MultiprocessSharedPreferences preferences =
						MultiprocessPreferences.getDefaultSharedPreferences(context);
				preferences.edit().putBoolean("notification_disconnected_enabled", true).commit();
			}
			// Unregistering drops every filter this receiver was registered with, so the filters
			// still awaited are registered again: the re-enable while the disconnect notification
			// is off, the click and dismiss while an earned total is shown.
			context.unregisterReceiver(this);
			MultiprocessPreferences.MultiprocessSharedPreferences preferences =
					MultiprocessPreferences.getDefaultSharedPreferences(context);
			if (!preferences.getBoolean("notification_disconnected_enabled", true)) {
				context.registerReceiver(this, new IntentFilter("ENABLE NOTIFICATION ACTION"));
			}
			if (preferences.getLong("notification_currency_counter", 0) > 0) {
				context.registerReceiver(this, new IntentFilter("NOTIFICATION_CLICKED"));
				context.registerReceiver(this, new IntentFilter("NOTIFICATION_DELETED"));
			}
		}
	};

	public LockscreenNotifications(Context context){
		this.context = context;
	}

	/**
	 *	Disconnection notification (if enabled, will be disabled after being called once)
	 */
	public void notifyDisconnected(){
		MultiprocessPreferences.MultiprocessSharedPreferences preferences =
				MultiprocessPreferences.getDefaultSharedPreferences(context);
		// Defaults to true, so the first disconnect always notifies.
		boolean enabled = preferences.getBoolean("notification_disconnected_enabled", true);
		if(enabled){

			NotificationCompat.Builder n = buildNotificationBuilder("Data connection lost. No rewards will be earned until connection is restored", false);
			final NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = n.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			// ID 2 keeps this apart from the currency notification (ID 1). A repeat call replaces
			// it rather than stacking.
			notificationManager.notify(2, notification);

			//re-enable this notification in 24 hours
			preferences.edit().putBoolean("notification_disconnected_enabled", false).commit();
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
					new Intent("ENABLE NOTIFICATION ACTION"), 0);
			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME does not wake the device, so the re-enable broadcast may arrive
			// later than 24 hours, at the next wake.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
					AlarmManager.INTERVAL_DAY, alarmIntent);
			context.registerReceiver(actionReceiver, new IntentFilter("ENABLE NOTIFICATION ACTION"));
		}
	}

	/**
	 * Notification of currency credited with overall currency credited (accumulated)
	 * since the notification was last clicked or dismissed
	 */
	public void notifyCurrencyEarned(String displayName, long amount){
		//get the current currency accumulated
		MultiprocessPreferences.MultiprocessSharedPreferences preferences =
				MultiprocessPreferences.getDefaultSharedPreferences(context);
		// Running total since the last reset. For example, stored 5 plus amount 3 gives 8, shown as
		// "You just earned 8 more …". It is saved before the app check, so it still grows when no
		// notification is shown.
		final long currency_counter = preferences.getLong("notification_currency_counter", 0) + amount;
		preferences.edit().putLong("notification_currency_counter", currency_counter).commit();

		NotificationCompat.Builder n = buildNotificationBuilder("You just earned "+currency_counter+" more "+displayName+"(s)", true);

		//Check if app exists
		String appId = context.getPackageName();
		Intent launch = AdendaGlobal.getAppIntent(context, appId);
		if(launch == null){
			Log.e(getClass().getSimpleName(), "App "+appId+" not found!");
			return;
		}

		//reset the counter when the notification is clicked or dismissed
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("NOTIFICATION_CLICKED"), 0);
		context.registerReceiver(actionReceiver, new IntentFilter("NOTIFICATION_CLICKED"));
		n.setContentIntent(alarmIntent);

		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("NOTIFICATION_DELETED"), 0);
		context.registerReceiver(actionReceiver, new IntentFilter("NOTIFICATION_DELETED"));
		n.setDeleteIntent(deleteIntent);

		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = n.build();
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		// Fixed ID 1, so each call replaces the previous one with the new total.
		nMgr.notify(1, notification);
	}

	/**
	 * Build the "Lockscreen active" notification
	 */
	public static Notification buildActiveNotification(Context context){
		NotificationCompat.Builder builder =
		createNotificationBuilder(context, "Lockscreen active!", false);
		// Opens the app directly; no counter-reset broadcast is involved.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, AdendaGlobal.getAppIntent(context,
				context.getPackageName()), 0));
		return builder.build();
	}

	public static int getAlarmType(){
		return AlarmManager.ELAPSED_REALTIME;
	}

	private NotificationCompat.Builder buildNotificationBuilder(
			String body, boolean highPrior){
		return createNotificationBuilder(context, body, highPrior);
	}

	private static NotificationCompat.Builder createNotificationBuilder(
			Context context, String body, boolean highPrior){
		String name = AdendaGlobal.getApplicationName(context);
		int icon = AdendaAgent.getAdendaNotificationIcon(context);
		// Icon fallback: configured icon, then the "app_icon" drawable, else the application icon.
		// getIdentifier returns 0 when the drawable is missing, hence the <= 0 check below.
		if(icon < 0 && AdendaGlobal.getDynamicResIds(context)){
			icon = context.getResources()
					.getIdentifier("app_icon", "drawable", context.getPackageName());
		} else if(icon < 0){
			icon = AdendaGlobal.getApplicationIconId(context);
		}
		if(icon <= 0) icon = R.drawable.notification_icon;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(name)
				.setContentText(body);
		// Low-priority notifications get PRIORITY_MIN; high-priority ones keep the default
		// priority.
		if(!highPrior){
			builder.setPriority(Notification.PRIORITY_MIN);
		}
		return builder;
	}

}
