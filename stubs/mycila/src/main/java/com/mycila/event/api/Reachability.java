/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Reachability (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

/**
 * How strongly a subscription is held; HARD keeps it until it is removed.
 */
public enum Reachability {

    HARD;

    /**
     * A class that is not Referencable is held hard.
     */
    public static Reachability of(Class<?> type) {
        return HARD;
    }

    public <T> Ref<T> wrap(T value) {
        return () -> value;
    }
}
