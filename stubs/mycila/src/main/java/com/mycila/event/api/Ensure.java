/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Ensure (that release is not served).
 * The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

public final class Ensure {

    private Ensure() {
    }

    public static <T> T notNull(T value, String what) {
        if (value == null)
            throw new IllegalArgumentException(what + " cannot be null");
        return value;
    }
}
