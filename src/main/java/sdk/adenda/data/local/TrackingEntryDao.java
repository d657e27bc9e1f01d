/*
 * Maps TrackingEntry objects to the three-column TRACKING_ENTRY table for greenDAO. SchemaManager
 * runs the static table methods. bindValues and readEntity convert between an entity and a row
 * using positions that must match both the CREATE TABLE order and the Properties ordinals. The
 * type column holds whatever integer the entity carries, such as TYPE_IMPRESSION (0) or TYPE_CLICK
 * (1).
 */
package sdk.adenda.data.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class TrackingEntryDao extends AbstractDao<TrackingEntry, Long> {

    public static final String TABLENAME = "TRACKING_ENTRY";

    public TrackingEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without IF NOT EXISTS a second call throws. _id is AUTOINCREMENT, so inserts that carry
        // no id get a fresh key.
        db.execSQL("CREATE TABLE " + constraint + "'TRACKING_ENTRY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'TYPE' INTEGER);"); // 2: type
    }

    /** @return The property of the primary key column. */
    public Long getKey(TrackingEntry entity) {
        // Returns null both for a null entity and for one not inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACKING_ENTRY'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, TrackingEntry entity) {
        // The statement is reused, so clearing turns every field skipped below into NULL instead
        // of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key to SQLite, and updateKeyAfterInsert stores the result back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer is widened to long for binding; a null type stays NULL rather than
            // becoming 0.
            stmt.bindLong(3, type);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public TrackingEntry readEntity(Cursor cursor, int offset) {
        // Reads columns at offset, offset + 1 and offset + 2, so with offset 0, url comes from
        // column 1 and type from column 2. NULL columns become null fields.
        TrackingEntry entity = new TrackingEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // type
        );
        return entity;
    }
     
    protected Long updateKeyAfterInsert(TrackingEntry entity, long rowId) {
        // Keeps the entity's id in step with the new rowid, so getKey finds it for an update or
        // delete.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Ordinals 0 to 2 are the positions used by bindValues and readEntity, and the last argument
     * is the SQL column name that query builders use.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, TrackingEntry entity, int offset) {
        // Reading into an existing entity is refused with an exception rather than overwriting its
        // fields.
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update on tracking entries.
        return true;
    }
}
