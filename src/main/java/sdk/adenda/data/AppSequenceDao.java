/*
 * Maps AppSequence entities, an id and an active app index, to the APP_SEQUENCE table through
 * greenDAO. AdendaDatabase seeds one row and reads and updates the index through it, so the schema
 * and the column order used for binding and reading must agree.
 */
package sdk.adenda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table APP_SEQUENCE.
 */
public class AppSequenceDao extends AbstractDao<AppSequence, Long> {

    public static final String TABLENAME = "APP_SEQUENCE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored in an INTEGER column; bindValues widens it with bindLong and readEntity narrows
         * it back with getInt.
         */
        public final static Property Active_app_index = new Property(1, Integer.class, "active_app_index", false, "ACTIVE_APP_INDEX");
    };

    public AppSequenceDao(DaoConfig config, SdkDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, row ids only increase and deleted ids are not reused.
        db.execSQL("CREATE TABLE " + constraint + "'APP_SEQUENCE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ACTIVE_APP_INDEX' INTEGER);"); // 1: active_app_index
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_SEQUENCE'");
    }

    /**
     * A null active index stays unbound and is stored as NULL, and readEntity then yields a null
     * Integer rather than 0.
     */
    protected void bindValues(SQLiteStatement stmt, AppSequence entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer activeAppIndex = entity.getActiveAppIndex();
        if (activeAppIndex != null) {
            stmt.bindLong(2, activeAppIndex);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public AppSequence readEntity(Cursor cursor, int offset) {
        return new AppSequence(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // active_app_index
        );
    }

    /**
     * Sets the generated row id on the entity, which is how the seed row created with a null id
     * gets its key.
     */
    protected Long updateKeyAfterInsert(AppSequence entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Gives null for a null entity instead of throwing.
     */
    public Long getKey(AppSequence entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, AppSequence entity, int offset) {
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
