/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Event (that release is not served).
 * The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

import com.mycila.event.api.topic.Topic;

/**
 * A published object together with the topic it was published on.
 */
public interface Event<E> {

    Topic getTopic();

    E getSource();
}
