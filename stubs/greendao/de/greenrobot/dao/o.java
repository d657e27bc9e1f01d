/*
 * Stand-in: the short name under which the SDK calls greenDAO's LazyList.
 */
package de.greenrobot.dao;

import de.greenrobot.dao.query.LazyList;

import java.io.Closeable;
import java.util.AbstractList;

public class o<E> extends AbstractList<E> implements Closeable {
    private final LazyList<E> list;

    o(LazyList<E> list) {
        this.list = list;
    }

    @Override
    public E get(int location) {
        return list.get(location);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void close() {
        list.close();
    }
}
