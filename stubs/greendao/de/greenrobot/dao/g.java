/*
 * Stand-in: the short name under which the SDK calls greenDAO's DaoConfig (a final class, so it
 * is held here rather than extended).
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.internal.DaoConfig;

@SuppressWarnings({"unchecked", "rawtypes"})
public class g {
    final DaoConfig config;

    public g(SQLiteDatabase db, Class<? extends a> daoClass) {
        this(new DaoConfig(db, (Class) daoClass));
    }

    private g(DaoConfig config) {
        this.config = config;
    }

    /** clone */
    public g a() {
        return new g(config.clone());
    }

    /** initIdentityScope */
    public void a(n type) {
        config.initIdentityScope(type.type);
    }
}
