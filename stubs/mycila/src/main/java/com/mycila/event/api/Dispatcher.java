/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Dispatcher (that release is not served;
 * Maven Central has only a later one with another package). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

import com.mycila.event.api.topic.Topic;
import com.mycila.event.api.topic.TopicMatcher;

/**
 * Delivers each published event to the subscribers whose matcher accepts its topic.
 */
public interface Dispatcher {

    <E> void subscribe(TopicMatcher matcher, Class<?> eventType, Subscriber<E> subscriber);

    <E> void unsubscribe(Subscriber<E> subscriber);

    <E> void publish(Topic topic, E event);

    void close();
}
