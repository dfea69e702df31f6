/*
 * Wraps a notification future so it can be listened to and awaited like that future, while also
 * carrying the request notification and a message id. Every Future and listener call is forwarded
 * to the future returned by delegate().
 */
package com.obmevan.agents.bridge.model;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

public class SendNotificationResult extends ForwardingListenableFuture<MediaProcessingModule.Notification> {

    private final MediaProcessingModule.Notification _request;
    private final ListenableFuture<MediaProcessingModule.Notification> _delegate;
    private final String _messageID;

    public SendNotificationResult (final MediaProcessingModule.Notification request, final String messageID, final ListenableFuture<MediaProcessingModule.Notification> delegate) {

        _request = request;
        _messageID = messageID;
        _delegate = delegate;
    }

    public MediaProcessingModule.Notification getRequest () {

        return _request;
    }

    public String getMessageID () {

        return _messageID;
    }

    /**
     * ForwardingListenableFuture routes get, cancel, addListener and the rest through this method,
     * so this result completes exactly when the wrapped future does.
     */
    @Override
    protected ListenableFuture<MediaProcessingModule.Notification> delegate () {

        return _delegate;
    }
}
