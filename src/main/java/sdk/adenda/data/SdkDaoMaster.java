/*
 * Creates, drops and registers the three SDK tables, and opens sessions over one SQLite database
 * at schema version 2. The open helpers create every table on first open. DevOpenHelper, which
 * AdendaDatabase uses, drops and recreates all of them when the stored version is older, so every
 * row, opt-ins included, is lost on upgrade.
 */
package sdk.adenda.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
*/
public class SdkDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        OptInsDao.createTable(db, ifNotExists);
        AppSequenceDao.createTable(db, ifNotExists);
        AccessRecordDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        OptInsDao.dropTable(db, ifExists);
        AppSequenceDao.dropTable(db, ifExists);
        AccessRecordDao.dropTable(db, ifExists);
    }
    
    public static abstract class SchemaOpenHelper extends SQLiteOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passing SCHEMA_VERSION is what makes SQLiteOpenHelper call onCreate or onUpgrade, so
            // raising it is how a schema change reaches existing databases.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends SchemaOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public SdkDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, which SdkDaoSession reads. For a DAO class that is not
        // registered here, that lookup returns null.
        registerDaoClass(OptInsDao.class);
        registerDaoClass(AppSequenceDao.class);
        registerDaoClass(AccessRecordDao.class);
    }

    /**
     * Each call builds a new session with its own DAOs. AdendaDatabase calls this once per instance.
     */
    public SdkDaoSession newSession() {
        // Session scope caches entities by key within the session, so loading the same key twice
        // returns the same object.
        return new SdkDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public SdkDaoSession newSession(IdentityScopeType type) {
        return new SdkDaoSession(db, type, daoConfigMap);
    }
    
}
