/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.ErrorHandlers (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

public final class ErrorHandlers {

    private ErrorHandlers() {
    }

    /**
     * A handler that throws the subscriber's exception on, wrapping a checked one.
     */
    public static ErrorHandler rethrow() {
        return (subscription, event, e) -> {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        };
    }
}
