/*
 * Stand-in: the short name under which the SDK calls greenDAO's AbstractDaoMaster: the database
 * and one DaoConfig (g) per registered DAO class, as greenDAO 1.3.7 keeps them.
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public abstract class b {
    protected final SQLiteDatabase a;
    protected final Map<Class<? extends a<?, ?>>, g> c_2 = new HashMap<Class<? extends a<?, ?>>, g>();

    public b(SQLiteDatabase db, int schemaVersion) {
        this.a = db;
    }

    /** registerDaoClass */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void a(Class<? extends a> daoClass) {
        c_2.put((Class) daoClass, new g(a, daoClass));
    }

    /** getDatabase */
    public SQLiteDatabase a() {
        return a;
    }
}
