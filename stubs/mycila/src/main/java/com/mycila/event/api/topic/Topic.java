/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.topic.Topic (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api.topic;

/**
 * A named topic; equal names are equal topics.
 */
public final class Topic {

    private final String _name;

    Topic(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Topic && ((Topic) o)._name.equals(_name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }
}
