/*
 * Maps AccessRecord entities to the ACCESS_RECORD table through greenDAO. createTable and
 * dropTable manage the schema, bindValues writes an entity into an insert or update statement, and
 * readKey and readEntity rebuild it from a cursor row. These methods share the column positions,
 * so Properties ordinals, bind indexes and cursor offsets must stay in step.
 */
package sdk.adenda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table ACCESS_RECORD. The access date is stored as milliseconds since the epoch.
 */
public class AccessRecordDao extends AbstractDao<AccessRecord, Long> {

    public static final String TABLENAME = "ACCESS_RECORD";

    public static class Properties {
        /**
         * The ordinal of each Property is its column position; bindValues uses the ordinal plus
         * one because SQLite bind indexes start at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property App_package = new Property(1, String.class, "app_package", false, "APP_PACKAGE");
        public final static Property Last_accessed = new Property(2, Date.class, "last_accessed", false, "LAST_ACCESSED");
    };

    public AccessRecordDao(DaoConfig config, SdkDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // APP_PACKAGE is UNIQUE, so insertOrReplace with a package already present replaces that
        // row instead of adding a second one.
        db.execSQL("CREATE TABLE " + constraint + "'ACCESS_RECORD' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APP_PACKAGE' TEXT UNIQUE ," + // 1: app_package
                "'LAST_ACCESSED' INTEGER);"); // 2: last_accessed
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCESS_RECORD'");
    }

    /**
     * After clearBindings, a null field is left unbound and so is written as SQL NULL; a null id
     * lets AUTOINCREMENT choose the key.
     */
    protected void bindValues(SQLiteStatement stmt, AccessRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String appPackage = entity.getAppPackage();
        if (appPackage != null) {
            stmt.bindString(2, appPackage);
        }
        Date lastAccessed = entity.getLastAccessed();
        if (lastAccessed != null) {
            stmt.bindLong(3, lastAccessed.getTime());
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is the column where this entity starts, which lets the same code read entities
        // from cursors that carry other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public AccessRecord readEntity(Cursor cursor, int offset) {
        return new AccessRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // app_package
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)) // last_accessed
        );
    }

    /**
     * Copies the new row id into the entity, so later updates and deletes address the inserted
     * row.
     */
    protected Long updateKeyAfterInsert(AccessRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(AccessRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, AccessRecord entity, int offset) {
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
