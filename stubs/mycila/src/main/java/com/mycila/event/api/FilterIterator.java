/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.FilterIterator (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps each element of the wrapped iterator through filter() and skips those it maps to null.
 */
public abstract class FilterIterator<T, E> implements Iterator<T> {

    private final Iterator<E> _iterator;
    private T _next;

    protected FilterIterator(Iterator<E> iterator) {
        _iterator = iterator;
    }

    protected abstract T filter(E element);

    @Override
    public boolean hasNext() {
        while (_next == null && _iterator.hasNext())
            _next = filter(_iterator.next());
        return _next != null;
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        T next = _next;
        _next = null;
        return next;
    }
}
