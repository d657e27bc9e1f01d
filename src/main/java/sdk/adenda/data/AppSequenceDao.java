package sdk.adenda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.g;
import de.greenrobot.dao.q;

/**
 * DAO for table APP_SEQUENCE.
 */
public class AppSequenceDao extends de.greenrobot.dao.a {

    public static final String TABLENAME = "APP_SEQUENCE";

    public static class Properties {
        public final static q Id = new q(0, Long.class, "id", true, "_id");
        public final static q Active_app_index = new q(1, Integer.class, "active_app_index", false, "ACTIVE_APP_INDEX");
    };

    public AppSequenceDao(g config, SdkDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'APP_SEQUENCE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ACTIVE_APP_INDEX' INTEGER);"); // 1: active_app_index
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_SEQUENCE'");
    }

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

    protected Long updateKeyAfterInsert(AppSequence entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(AppSequence entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public Object a(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((AppSequence) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (AppSequence) entity);
    }

    @Override
    public Object b(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object h(Object entity) {
        return getKey((AppSequence) entity);
    }
}
