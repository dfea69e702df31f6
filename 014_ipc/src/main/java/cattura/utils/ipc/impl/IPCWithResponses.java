/*
 * Adds request/response on top of another IPC. All transmit and register calls go to the delegate.
 * A response Handler, registered on the delegate at construction, stores each incoming body in a
 * future keyed by the message id. transmitGetResponse sends a message and returns the future for
 * its id.
 */
package cattura.utils.ipc.impl;

import cattura.utils.ipc.IPC;
import cattura.utils.string.StringUtilities;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;

public class IPCWithResponses extends IPC
{
    private final IPC _delegate;
    private final Handler _handler;

    public IPCWithResponses(IPC delegate)
    {
        _delegate = delegate;
        _handler = new Handler();

        _delegate.register(_handler);
    }

    @Override
    public void transmit(String type, Object body)
    {
        _delegate.transmit(type, body);
    }

    @Override
    public void transmit(String type, Object body, String id)
    {
        _delegate.transmit(type, body, id);
    }

    @Override
    public void register(IPC.Handler handler)
    {
        _delegate.register(handler);
    }

    public ListenableFuture transmitGetResponse(String type, Object body)
    {
        // The id is built by StringUtilities.createRandomString, given length 64 and an alphabet
        // of letters and digits.
        return transmitGetResponse(type, body,
            StringUtilities.createRandomString(64, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"));
    }

    public ListenableFuture transmitGetResponse(String type, Object body, String id)
    {
        // Sending first still works if the reply arrives before getResponseFor runs: onMessage
        // creates and completes the entry, and the lookup then returns that same future.
        _delegate.transmit(type, body, id);
        return _handler.getResponseFor(id);
    }

    public static class Handler implements IPC.Handler
    {
        /**
         * Entries expire two hours after last access and may be dropped sooner under memory
         * pressure because the values are soft; a reply arriving after its entry is gone lands in
         * a new future.
         */
        private LoadingCache<String, SettableFuture> _responses = CacheBuilder.newBuilder()
            .softValues()
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(new CacheLoader<String, SettableFuture>() {
                @Override
                public SettableFuture load(String key) throws Exception {
                    return SettableFuture.create();
                }
            });

        @Override
        public void onMessage(String type, Object body, String id)
        {
            // The type is ignored, so any message with this id completes the future; a
            // SettableFuture keeps its first value, and later messages with the same id leave it
            // unchanged.
            _responses.getUnchecked(id).set(body);
        }

        public ListenableFuture getResponseFor(String id)
        {
            return _responses.getUnchecked(id);
        }
    }
}
