/*
 * Ties the three DAO classes to one schema version. The static helpers run each DAO's create or
 * drop statement in turn, and the open helpers call them when Android creates or upgrades the
 * database file. The constructor registers each DAO class, so newSession can build a DaoSession
 * from the resulting config map. The database passed in must already be open, as LocalDatabase
 * arranges through UpgradeHelper.
 */
package sdk.adenda.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class SchemaManager extends AbstractDaoMaster {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on a device with an older file,
     * and here that erases all stored rows.
     */
    public static final int SCHEMA_VERSION = 3;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TrackingEntryDao.createTable(db, ifNotExists);
        CustomContentDao.createTable(db, ifNotExists);
        UserRewardsDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TrackingEntryDao.dropTable(db, ifExists);
        CustomContentDao.dropTable(db, ifExists);
        UserRewardsDao.dropTable(db, ifExists);
    }

    public SchemaManager(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);

        registerDaoClass(TrackingEntryDao.class);
        registerDaoClass(CustomContentDao.class);
        registerDaoClass(UserRewardsDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches entities per session, so loading the same key twice returns the
        // same object.
        return new DaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(this.db, type, this.daoConfigMap);
    }

    public static abstract class SchemaOpenHelper extends SQLiteOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because a newly created file has no tables yet.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade. */
    public static class UpgradeHelper extends SchemaOpenHelper {
        public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing on a file that lacks one of the tables. Going
            // from version 2 to 3, for example, removes tracking, custom content and reward rows
            // alike, and onCreate then makes empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
