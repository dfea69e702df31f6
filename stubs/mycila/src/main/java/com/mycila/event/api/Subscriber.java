/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Subscriber (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

public interface Subscriber<E> {

    void onEvent(Event<E> event) throws Exception;
}
