/*
 * Wraps the SDK's greenDAO database as a lazily created singleton that exposes the DAOs for
 * opt-ins, the app sequence and access records. The static helpers call getInstance first and do
 * nothing when it returns null. A single AppSequence row stores which opt-in is active:
 * nextAppIndex and wrapAppIndex rotate it against the opt-in count, and getAppId maps an index to
 * that opt-in's app id. Access records are logged per package and pruned, together with their
 * files, after 14 days.
 */
package sdk.adenda.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class AdendaDatabase {

	public static final String DATABASE_NAME = "ADENDA_DB";

	public final OptInsDao optInsDao;

	public final AppSequenceDao appSequenceDao;

	public final AccessRecordDao accessRecordDao;

	public final SdkDaoSession daoSession;

	public final SdkDaoMaster daoMaster;

	private static AdendaDatabase instance;

	/**
	 * Returns null whenever the SDK context is not initialized or lacks permissions, after
	 * broadcasting this package's name on the opt-out action. The instance is built on the first
	 * call that passes both checks, and the class lock stops two threads from building it twice.
	 */
	public synchronized static AdendaDatabase getInstance(Context context) {
		AdendaDatabase database = null;
		if (AdendaContext.isInitialized() && AdendaContext.hasRequiredPermissions(context)) {
			if (instance == null) {
				instance = new AdendaDatabase(context);
			}
			database = instance;
		} else {
			// Database not available: announce this package as opted out
			Intent intent = new Intent(
					"com.adenda.OPT_OUT_EXTERNAL_APP");
			intent.putExtra(
					"broadcast_app_package_param",
					context.getPackageName());
			context.sendBroadcast(intent);
		}

		return database;
	}

	private AdendaDatabase(Context context) {
		SdkDaoMaster.DevOpenHelper helper = new SdkDaoMaster.DevOpenHelper(
				new AdendaContext(context), DATABASE_NAME, null);

		SQLiteDatabase db = helper.getWritableDatabase();
		daoMaster = new SdkDaoMaster(db);
		daoSession = daoMaster.newSession();
		optInsDao = daoSession.getOptInsDao();
		appSequenceDao = daoSession.getAppSequenceDao();
		accessRecordDao = daoSession.getAccessRecordDao();

		// Seeds the sequence row at index 0 so the index methods below find a row to read.
		if (appSequenceDao.queryBuilder().count() <= 0) {
			appSequenceDao.insert(new AppSequence(null, 0));
		}
	}

	public synchronized SQLiteDatabase getDatabase() {
		return daoMaster.getDatabase();
	}

	/**
	 * Only the first row is changed. If the table is empty, a row at index 0 is inserted instead,
	 * so the requested index is not stored in that case.
	 */
	public synchronized void setActiveAppIndex(int appIndex) {
		LazyList<AppSequence> resultList = appSequenceDao.queryBuilder().listLazyUncached();

		if (resultList.size() > 0) {
			AppSequence appSequence = resultList.get(0);
			appSequence.setActiveAppIndex(appIndex);
			appSequenceDao.update(appSequence);
			resultList.close();
		} else {
			Log.e(AdendaDatabase.class.getSimpleName(),
					"APP SEQUENCE IS EMPTY! THIS SHOULD NEVER HAPPEN!");
			appSequenceDao.insert(new AppSequence(null, 0));
			resultList.close();
		}
	}

	public synchronized int nextAppIndex() {
		long optInCount = optInsDao.count();
		int appIndex = getActiveAppIndex();

		// With 3 opt-ins, index 1 becomes 2 and index 2 wraps to 0. With no opt-ins, optInCount -
		// 1 is -1, so the result is always 0.
		if (appIndex >= optInCount - 1) {
			setActiveAppIndex(0);
			appIndex = 0;
		} else {
			setActiveAppIndex(appIndex + 1);
			appIndex = appIndex + 1;
		}

		return appIndex;
	}

	/**
	 * Resets the active app index to 0 once it has reached the last opt-in.
	 */
	public synchronized void wrapAppIndex() {
		LazyList<AppSequence> resultList = appSequenceDao.queryBuilder().listLazyUncached();

		if (resultList.size() > 0) {
			AppSequence appSequence = resultList.get(0);
			long optInCount = optInsDao.count();
			int appIndex = getActiveAppIndex();

			// Unlike nextAppIndex, this only resets: with 3 opt-ins, index 2 becomes 0 while index
			// 1 stays 1. The row is written back either way.
			if (appIndex >= optInCount - 1) {
				appSequence.setActiveAppIndex(0);
			}

			appSequenceDao.update(appSequence);
			resultList.close();
		} else {
			Log.e(AdendaDatabase.class.getSimpleName(),
					"APP SEQUENCE IS EMPTY! THIS SHOULD NEVER HAPPEN!");
			appSequenceDao.insert(new AppSequence(null, 0));
			resultList.close();
		}
	}

	/**
	 * Reads the value straight from the table through the first row's id. Returns -1 when the
	 * cursor is null or the column is missing.
	 */
	public synchronized int getActiveAppIndex() {
		LazyList<AppSequence> resultList = appSequenceDao.queryBuilder().listLazyUncached();

		if (resultList.size() <= 0) {
			Log.e(getClass().getSimpleName(),
					"APP SEQUENCE IS EMPTY! THIS SHOULD NEVER HAPPEN!");
			appSequenceDao.insert(new AppSequence(1L, 0));
		}

		Cursor cursor = getDatabase().query(
				"APP_SEQUENCE",
				new String[] { AppSequenceDao.Properties.Id.columnName,
						AppSequenceDao.Properties.Active_app_index.columnName },
				AppSequenceDao.Properties.Id.columnName + "= ?",
				new String[] { String.valueOf(resultList.get(0).getId()) },
				null, null, null);

		int appIndex = -1;

		if (cursor == null) {
			resultList.close();

			Log.e(getClass().getSimpleName(),
					"CURSOR IS NULL! THIS SHOULD NEVER HAPPEN!");
		} else {
			cursor.moveToFirst();

			int appIndexIndex = 0;
			try {
				appIndexIndex = cursor.getColumnIndexOrThrow(AppSequenceDao.Properties.Active_app_index.columnName);
			} catch (IllegalArgumentException e) {
				resultList.close();
				cursor.close();
				
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
				
				return appIndex;
			}
			resultList.close();

			appIndex = cursor.getInt(appIndexIndex);
			cursor.close();
		}

		return appIndex;
	}

	public synchronized static String getAppId(Context context, int appIndex) {
		String appId = null;

		AdendaDatabase database = AdendaDatabase.getInstance(context);

		if (database != null) {
			LazyList<OptIn> resultList = database.optInsDao.queryBuilder()
					.listLazyUncached();

			// Indexes the opt-ins in query order. Any index outside 0 to size - 1, such as -1 from
			// getActiveAppIndex, yields null.
			if ((appIndex < resultList.size()) && (appIndex >= 0)) {
				appId = resultList.get(appIndex).getAppId();
				resultList.close();
			} else {
				Log.e(AdendaDatabase.class.getSimpleName(),
						"APPINDEX IS INVALID. THIS SHOULD NEVER HAPPEN!");
				resultList.close();
			}
		}

		return appId;
	}

	public synchronized static long logAccess(Context context,
			String externalAppPackage) {
		AdendaDatabase database = AdendaDatabase.getInstance(context);

		if (database != null) {
			// The null id makes insertOrReplace add a new row on each call, so repeated accesses
			// by one package produce separate records.
			AccessRecord accessRecord = new AccessRecord(null,
					externalAppPackage, new Date());

			long id = database.accessRecordDao.insertOrReplace(accessRecord);

			return id;
		} else {
			return -1;
		}

	}

	public synchronized static void clearExpiredRecords(Context context) {
		// Records last accessed more than 14 days ago are expired
		Calendar twoWeeksBefore = Calendar.getInstance();
		twoWeeksBefore.add(Calendar.DAY_OF_MONTH, -14);

		AdendaDatabase database = AdendaDatabase.getInstance(context);

		if (database != null) {
			// listLazy caches each loaded entity, so the same list can be iterated and then passed
			// to deleteInTx.
			LazyList<AccessRecord> resultList = database.accessRecordDao.queryBuilder()
					.where(AccessRecordDao.Properties.Last_accessed
							.lt(twoWeeksBefore.getTime()))
					.listLazy();

			if (resultList != null) {
				for (AccessRecord accessRecord : resultList) {
					// The package name names a file under the SDK storage path. The delete result
					// is not checked, so a missing file does not stop the loop.
					File targetFile = new File(AdendaContext.getStoragePath()
							+ File.separator + accessRecord.getAppPackage());
					if (targetFile != null) {
						targetFile.delete();
					}
				}

				// Clear database entries
				database.accessRecordDao.deleteInTx(resultList);
				resultList.close();
			}
		}
	}
}
