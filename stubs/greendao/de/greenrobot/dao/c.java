/*
 * Stand-in: the short name under which the SDK calls greenDAO's AbstractDaoSession.
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;

public class c extends AbstractDaoSession {

    public c(SQLiteDatabase db) {
        super(db);
    }

    /** registerDao */
    protected <T> void a(Class<T> entityClass, a<T, ?> dao) {
        registerDao(entityClass, dao);
    }
}
