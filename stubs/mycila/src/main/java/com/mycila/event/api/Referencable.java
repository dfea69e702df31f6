/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.Referencable (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api;

/**
 * A subscriber that says itself how strongly it is to be held.
 */
public interface Referencable {

    Reachability getReachability();
}
