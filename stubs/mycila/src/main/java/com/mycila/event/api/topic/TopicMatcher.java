/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.topic.TopicMatcher (that release is
 * not served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api.topic;

public interface TopicMatcher {

    boolean matches(Topic topic);
}
