/*
 * Stand-in: the short name under which the SDK calls greenDAO's Property.
 */
package de.greenrobot.dao;

import de.greenrobot.dao.query.WhereCondition;

public class q extends Property {
    /** columnName */
    public final String e;

    public q(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        super(ordinal, type, name, primaryKey, columnName);
        this.e = columnName;
    }

    /** eq */
    public WhereCondition a(Object value) {
        return eq(value);
    }

    /** notEq */
    public WhereCondition b(Object value) {
        return notEq(value);
    }

    /** lt */
    public WhereCondition c(Object value) {
        return lt(value);
    }
}
