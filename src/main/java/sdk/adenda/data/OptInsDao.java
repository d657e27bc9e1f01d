/*
 * Maps OptIn entities to the OPT_INS table for greenDAO: it creates and drops the table, binds an
 * entity's fields to insert statements and rebuilds entities from cursor rows. One column order is
 * shared by the Properties ordinals, the CREATE TABLE statement, the bindValues positions (ordinal
 * + 1) and the readEntity offsets, so all four must change together.
 */
package sdk.adenda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table OPT_INS.
 */
public class OptInsDao extends AbstractDao<OptIn, Long> {

    public static final String TABLENAME = "OPT_INS";

    /**
     * Properties of entity OptIn.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, property name, primary-key flag and
         * column name. The key column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property App_id = new Property(1, String.class, "app_id", false, "APP_ID");
        public final static Property App_package = new Property(2, String.class, "app_package", false, "APP_PACKAGE");
        public final static Property App_name = new Property(3, String.class, "app_name", false, "APP_NAME");
        public final static Property User_id = new Property(4, String.class, "user_id", false, "USER_ID");
        public final static Property User_gender = new Property(5, String.class, "user_gender", false, "USER_GENDER");
        public final static Property User_dob = new Property(6, String.class, "user_dob", false, "USER_DOB");
    };


    public OptInsDao(DaoConfig config, SdkDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // APP_ID and APP_PACKAGE are UNIQUE, so a plain insert with an existing app id or package
        // fails, while insertOrReplace replaces the existing row.
        db.execSQL("CREATE TABLE " + constraint + "'OPT_INS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APP_ID' TEXT UNIQUE ," + // 1: app_id
                "'APP_PACKAGE' TEXT UNIQUE ," + // 2: app_package
                "'APP_NAME' TEXT," + // 3: app_name
                "'USER_ID' TEXT," + // 4: user_id
                "'USER_GENDER' TEXT," + // 5: user_gender
                "'USER_DOB' TEXT);"); // 6: user_dob
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OPT_INS'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, OptIn entity) {
        // Clearing first means that any null field below stays unbound and is written as NULL. A
        // null id lets AUTOINCREMENT choose the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }
        String appPackage = entity.getAppPackage();
        if (appPackage != null) {
            stmt.bindString(3, appPackage);
        }
        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(4, appName);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
        String userGender = entity.getUserGender();
        if (userGender != null) {
            stmt.bindString(6, userGender);
        }
        String userDob = entity.getUserDob();
        if (userDob != null) {
            stmt.bindString(7, userDob);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public OptIn readEntity(Cursor cursor, int offset) {
        OptIn entity = new OptIn(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // app_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // app_package
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // app_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // user_gender
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // user_dob
        );
        return entity;
    }
    
    protected Long updateKeyAfterInsert(OptIn entity, long rowId) {
        // Copies the SQLite row id into the entity so that later updates and deletes by key reach
        // the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(OptIn entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, OptIn entity, int offset) {
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update() to be used with OptIn entities.
        return true;
    }
}
