/*
 * Stand-in: the short name under which the SDK calls greenDAO's CloseableListIterator.
 */
package de.greenrobot.dao;

import de.greenrobot.dao.query.CloseableListIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

public class e<T> implements Iterator<T>, Closeable {
    private final CloseableListIterator<T> iterator;

    e(CloseableListIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void close() throws IOException {
        iterator.close();
    }
}
