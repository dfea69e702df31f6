/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Subscription (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

import com.mycila.event.api.topic.TopicMatcher;

/**
 * Which topics and event types a subscriber receives, and how strongly it is held.
 */
public interface Subscription<E> {

    TopicMatcher getTopicMatcher();

    Class<?> getEventType();

    Subscriber<E> getSubscriber();

    Reachability getReachability();
}
