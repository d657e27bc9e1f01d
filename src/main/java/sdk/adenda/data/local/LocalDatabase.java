/*
 * Opens the SDK's single local SQLite database and exposes its session and three DAOs as final
 * fields. getInstance creates the object once under the class lock, so all callers share one
 * connection and one identity scope.
 */
package sdk.adenda.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LocalDatabase {
    public static final String DATABASE_NAME = "ADENDA_LOCAL_DB";

    public final SQLiteDatabase database;
    public final SchemaManager  schemaManager;
    public final DaoSession     session;

    public final TrackingEntryDao   trackingEntryDao;
    public final CustomContentDao   customContentDao;
    public final UserRewardsDao     userRewardsDao;

    private static LocalDatabase instance;
    public static synchronized LocalDatabase getInstance(final Context context) {
        // Only the context of the first call is used; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new LocalDatabase(context);
        }

        return instance;
    }

    private LocalDatabase(Context context) {
        // getWritableDatabase creates the tables on first use, or drops and recreates them when
        // the stored version is older than SCHEMA_VERSION, before any DAO is built.
        this.database       = new SchemaManager.UpgradeHelper(context, DATABASE_NAME, null).getWritableDatabase();
        this.schemaManager  = new SchemaManager(this.database);
        this.session        = this.schemaManager.newSession();

        this.trackingEntryDao   = this.session.getTrackingEntryDao();
        this.customContentDao   = this.session.getCustomContentDao();
        this.userRewardsDao     = this.session.getUserRewardsDao();
    }
}
