/*
 * Stores UserReward objects in the USER_REWARDS table through greenDAO, one row holding an app id,
 * a user id, a currency name and a total amount. SchemaManager calls the static create and drop
 * methods. Inserts and updates pass through bindValues, and queries pass through readEntity; both
 * are keyed to the column order in createTable and the ordinals in Properties. SQLite assigns ids
 * on insert, and updateKeyAfterInsert writes them back to the entity.
 */
package sdk.adenda.data.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class UserRewardsDao extends AbstractDao<UserReward, Long> {

    public static final String TABLENAME = "USER_REWARDS";

    public UserRewardsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TOTALAMOUNTEARNED is declared INTEGER, which SQLite stores as up to 64 bits, matching
        // the Long bound and read below.
        db.execSQL("CREATE TABLE " + constraint + "'USER_REWARDS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APPID' TEXT," + // 1: appid
                "'USERID' TEXT," + // 2: userid
                "'VIRTUALCURRENCYNAME' TEXT," + // 3: virtualcurrencyname
                "'TOTALAMOUNTEARNED' INTEGER);"); // 4: totalamountearned
    }

    /** @return The property of the primary key column. */
    public Long getKey(UserReward entity) {
        // Gives null both for a null entity and for one without an id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_REWARDS'";
        // With ifExists false, dropping a missing table raises an SQL error.
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, UserReward entity) {
        // Clearing makes every field skipped below NULL, so a reused statement never carries the
        // previous reward's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id lets AUTOINCREMENT pick the key on insert.
            stmt.bindLong(1, id);
        }
 
        String appid = entity.getAppid();
        if (appid != null) {
            stmt.bindString(2, appid);
        }
 
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(3, userid);
        }
 
        String virtualcurrencyname = entity.getVirtualCurrencyName();
        if (virtualcurrencyname != null) {
            stmt.bindString(4, virtualcurrencyname);
        }
 
        Long totalamountearned = entity.getTotalAmountEarned();
        // A null total stays NULL rather than 0, and a set value such as 1500 is bound unboxed and
        // stored exactly.
        if (totalamountearned != null) {
            stmt.bindLong(5, totalamountearned);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public UserReward readEntity(Cursor cursor, int offset) {
        // Reads five columns from offset on. With offset 0, appid is column 1 and the total is
        // column 4; the total is read with getLong, so values beyond the int range are kept.
        UserReward entity = new UserReward(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // virtualcurrencyname
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // totalamountearned
        );
        return entity;
    }
     
    protected Long updateKeyAfterInsert(UserReward entity, long rowId) {
        // Copies the new rowid into the entity so later updates and deletes target the inserted
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Ordinals 0 to 4 are the column positions used above, and the last argument is the SQL column
     * name that query builders use.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Appid = new Property(1, String.class, "appid", false, "APPID");
        public final static Property Userid = new Property(2, String.class, "userid", false, "USERID");
        public final static Property Virtualcurrencyname = new Property(3, String.class, "virtualcurrencyname", false, "VIRTUALCURRENCYNAME");
        public final static Property Totalamountearned = new Property(4, Long.class, "totalamountearned", false, "TOTALAMOUNTEARNED");
    }

    /** Refresh is not used, so an entity is never read back in place. */
    @Override
    protected void readEntity(Cursor cursor, UserReward entity, int offset) {
        // Any call to this overload throws, leaving the passed entity unchanged.
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update on reward rows.
        return true;
    }
}
