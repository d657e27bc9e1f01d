/*
 * Maps CustomContent entities to rows of the CUSTOM_CONTENT table through greenDAO's AbstractDao.
 * SchemaManager calls the static createTable and dropTable when the schema is built or rebuilt.
 * bindValues writes an entity into an insert or update statement, and readEntity builds one from a
 * cursor row. Both depend on the same column order, which is fixed by the CREATE TABLE statement
 * and mirrored by the ordinals in Properties, so a new column must take the same position in all
 * three places.
 */
package sdk.adenda.data.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class CustomContentDao extends AbstractDao<CustomContent, Long> {

    /**
     * Matches the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CUSTOM_CONTENT";

    public CustomContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call succeed on a file that already has the table; without it, a
        // second call fails with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an AUTOINCREMENT key, so a row inserted with no id gets a fresh rowid that SQLite
        // does not hand out again after a delete.
        db.execSQL("CREATE TABLE " + constraint + "'CUSTOM_CONTENT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TEXT' TEXT," + // 1: text
                "'IMG_RES_ID' INTEGER," + // 2: imgResId
                "'IMG_RES_NAME' TEXT," + // 3: imgResName
                "'IMG_URI' TEXT," + // 4: imgUri
                "'DISPLAY_TYPE' INTEGER," + // 5: displayType
                "'APP_ID' TEXT," + // 6: appId
                "'ACTION_URI' TEXT," + // 7: actionUri
                "'CUSTOM_IDENTIFIER' TEXT," + // 8: customIdentifier
                "'GTC' INTEGER);"); // 9: gtc
    }

    /** @return The property of the primary key column. */
    public Long getKey(CustomContent entity) {
        // A null entity gives a null key instead of throwing, and so does an entity that has not
        // been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there is a no-op rather than an SQL
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CUSTOM_CONTENT'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, CustomContent entity) {
        // The statement is reused between entities, and every null field below is simply left
        // unbound. Clearing first makes those parameters NULL, so a value from the previous entity
        // cannot leak into this row.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays NULL, which lets the AUTOINCREMENT column choose the key on insert;
        // updateKeyAfterInsert then copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        Integer imgResId = entity.getImgResId();
        if (imgResId != null) {
            stmt.bindLong(3, imgResId);
        }
 
        String imgResName = entity.getImgResName();
        if (imgResName != null) {
            stmt.bindString(4, imgResName);
        }
 
        String imgUri = entity.getImgUri();
        if (imgUri != null) {
            stmt.bindString(5, imgUri);
        }
 
        Integer displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindLong(6, displayType);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(7, appId);
        }
 
        String actionUri = entity.getActionUri();
        if (actionUri != null) {
            stmt.bindString(8, actionUri);
        }
 
        String customIdentifier = entity.getCustomIdentifier();
        if (customIdentifier != null) {
            stmt.bindString(9, customIdentifier);
        }
 
        // The Boolean is stored as 1 or 0 in an INTEGER column, and a null stays NULL; readEntity
        // turns any non-zero value back into true.
        Boolean gtc = entity.getGtc();
        if (gtc != null) {
            stmt.bindLong(10, gtc ? 1L: 0L);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of this entity's columns, shifted by offset when the cursor holds
        // other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public CustomContent readEntity(Cursor cursor, int offset) {
        // Column i of the entity is read at offset + i. For example, with offset 0, text comes
        // from column 1 and gtc from column 9. Each NULL column becomes a null field, so unset
        // values survive a write and read.
        CustomContent entity = new CustomContent(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // imgResId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgResName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgUri
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // displayType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // appId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // actionUri
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // customIdentifier
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // gtc
        );
        return entity;
    }
     
    protected Long updateKeyAfterInsert(CustomContent entity, long rowId) {
        // Writes the rowid that SQLite assigned back into the entity, so getKey finds the row for
        // later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Each Property carries the column position used by bindValues and readEntity, its Java type,
     * a property name, a primary-key flag (true only for Id), and the SQL column name used by
     * query builders.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Img_res_id = new Property(2, Integer.class, "img_res_id", false, "IMG_RES_ID");
        public final static Property Img_res_name = new Property(3, String.class, "img_res_name", false, "IMG_RES_NAME");
        public final static Property Img_uri = new Property(4, String.class, "img_uri", false, "IMG_URI");
        public final static Property Display_type = new Property(5, Integer.class, "display_type", false, "DISPLAY_TYPE");
        public final static Property App_id = new Property(6, String.class, "app_id", false, "APP_ID");
        public final static Property Action_uri = new Property(7, String.class, "action_uri", false, "ACTION_URI");
        public final static Property Custom_identifier = new Property(8, String.class, "custom_identifier", false, "CUSTOM_IDENTIFIER");
        public final static Property Gtc = new Property(9, Boolean.class, "gtc", false, "GTC");
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, CustomContent entity, int offset) {
        // Any caller reaching this overload gets an UnsupportedOperationException, and the
        // entity's fields are left as they were.
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update on these entities.
        return true;
    }
}
