/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.ErrorHandler (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

/**
 * Told when a subscriber fails on an event.
 */
public interface ErrorHandler {

    void onError(Subscription<?> subscription, Event<?> event, Exception e);
}
