/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Ref (that release is not served). The
 * members MycilaDispatcher calls.
 */
package com.mycila.event.api;

/**
 * A held value; get() returns null once a weakly held value is collected.
 */
public interface Ref<T> {

    T get();
}
