/*
 * Stand-in: the short name under which the SDK calls greenDAO's AbstractDao. A thin adapter that
 * hands each call on to de.greenrobot:greendao:1.3.7.
 */
package de.greenrobot.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

@SuppressWarnings("unchecked")
public abstract class a<T, K> extends AbstractDao<T, K> {

    public a(g config, c daoSession) {
        super(config.config, daoSession);
    }

    /** readEntity */
    public abstract Object a(Cursor cursor, int offset);

    /** updateKeyAfterInsert */
    protected abstract Object a(Object entity, long rowId);

    /** bindValues */
    protected abstract void a(SQLiteStatement stmt, Object entity);

    /** readKey */
    public abstract Object b(Cursor cursor, int offset);

    /** getKey */
    public abstract Object h(Object entity);

    @Override
    protected T readEntity(Cursor cursor, int offset) {
        return (T) a(cursor, offset);
    }

    @Override
    protected K readKey(Cursor cursor, int offset) {
        return (K) b(cursor, offset);
    }

    @Override
    protected void readEntity(Cursor cursor, T entity, int offset) {
        throw new UnsupportedOperationException("refresh is not supported");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, T entity) {
        a(stmt, (Object) entity);
    }

    @Override
    protected K updateKeyAfterInsert(T entity, long rowId) {
        return (K) a((Object) entity, rowId);
    }

    @Override
    protected K getKey(T entity) {
        return (K) h((Object) entity);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public long a(T entity) {
        return insert(entity);
    }

    public long b(T entity) {
        return insertOrReplace(entity);
    }

    public void c(T entity) {
        delete(entity);
    }

    public void d(K key) {
        deleteByKey(key);
    }

    public void e(T entity) {
        update(entity);
    }

    public void e() {
        deleteAll();
    }

    public void a(Iterable<T> entities) {
        deleteInTx(entities);
    }

    public Builder<T> f() {
        return new Builder<T>(queryBuilder());
    }

    public long h() {
        return count();
    }

    /** greenDAO's QueryBuilder under its short names. */
    public static class Builder<T> {
        private final QueryBuilder<T> builder;

        Builder(QueryBuilder<T> builder) {
            this.builder = builder;
        }

        public Builder<T> a(WhereCondition cond, WhereCondition... condMore) {
            builder.where(cond, condMore);
            return this;
        }

        public List<T> c() {
            return builder.list();
        }

        public o<T> d() {
            return new o<T>(builder.listLazy());
        }

        public o<T> e() {
            return new o<T>(builder.listLazyUncached());
        }

        public e<T> f() {
            return new e<T>(builder.listIterator());
        }

        public long g() {
            return builder.count();
        }
    }
}
