/*
 * Adapts the Mycila event API to the processor Dispatcher interface. send wraps a type and body in
 * an event and publishes it on a topic named by the type. subscribe turns each
 * @Processor.Subscribe method of an object into a subscriber bound to the listed types. Publishing
 * looks up matching subscriptions through a topic-keyed cache on the caller's thread. It then
 * pushes the event into one bounded FrameBuffer per subscriber, whose own thread calls the method.
 * Bodies that are RefCounted are incremented on publish and decremented after the last subscriber
 * has handled them, and close shuts the buffers down.
 */
package cattura.processor.engine.impl;

import cattura.utils.concurrent.vos.FrameBuffer;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.time.Time;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.mycila.event.api.Ensure;
import com.mycila.event.api.ErrorHandler;
import com.mycila.event.api.ErrorHandlers;
import com.mycila.event.api.FilterIterator;
import com.mycila.event.api.Reachability;
import com.mycila.event.api.Ref;
import com.mycila.event.api.Referencable;
import com.mycila.event.api.Subscriber;
import com.mycila.event.api.Subscription;
import com.mycila.event.api.topic.Topic;
import com.mycila.event.api.topic.TopicMatcher;
import com.mycila.event.api.topic.Topics;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MycilaDispatcher implements Dispatcher {

    private static final Logger LOGGER = Logger.getLogger(MycilaDispatcher.class.getName());

    /**
     * Starts as the class-wide logger and is annotated for injection; the buffering dispatcher
     * logs push failures and shutdown waits through this field.
     */
    @Processor.Inject.Logger
    private Logger _logger = LOGGER;

    private final com.mycila.event.api.Dispatcher _delegate;
    /**
     * Maps each subscribed object to the SubscriberImpl made for each of its annotated methods, so
     * unsubscribe(Object) can find every delegate subscription it owns; the synchronized wrapper
     * guards single calls made from different threads.
     */
    private final Multimap<Object, SubscriberImpl> _subscriberImpls = Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Returned as the origin of every EventImpl and used in log messages and buffer thread names.
     */
    private final Processor _owner;

    public MycilaDispatcher(Processor owner) {
        _owner = owner;
        // Each subscriber gets a buffer of up to 250 queued events drained on its own thread, so
        // publish does not wait for subscriber methods to run.
        _delegate = new SyncPublishAsyncBufferSubscriber(250);
    }

    @Override
    public void send(String type, Object body) {
        // The event records the current wall-clock time and this dispatcher's owner as its origin.
        send(new EventImpl(type, body));
    }

    @Override
    public void send(Event event) {
        // The topic is the event's type string, so only subscriptions whose matcher accepts that
        // type receive it.
        _delegate.publish(Topics.topic(event.getType()), event);
    }

    /**
     * The callable is not run here: each subscriber method reached by the event calls it
     * separately on its own buffer thread, so each gets its own result, and the body type check in
     * subscribe applies to that result rather than to the callable.
     */
    public void sendToEach(String type, Callable<? extends Object> callable) {
        send(new CallableEventImpl(type, callable));
    }

    @Override
    public void subscribe(final Object subscriber, final UncaughtExceptionHandler exceptionHandler) {
        // MethodAccess builds a bytecode-generated invoker for the subscriber's class, and methods
        // are looked up in it by name below; getMethods covers public methods only, inherited ones
        // included.
        final MethodAccess access = MethodAccess.get(subscriber.getClass());
        for (final Method method: subscriber.getClass().getMethods()) {
            final Processor.Subscribe subscribeAnnotation = method.getAnnotation(Processor.Subscribe.class);
            if (subscribeAnnotation != null) {
                // events() lists the types; when it is empty the single event() value is used
                // instead, e.g. events={} with event="A" subscribes to "A" only.
                List<String> eventTypes = Lists.newArrayList(subscribeAnnotation.events());
                if (eventTypes.isEmpty())
                    eventTypes.add(subscribeAnnotation.event());
                // Each annotated method gets its own SubscriberImpl, hence its own subscription,
                // buffer and thread, even when several methods share one object.
                SubscriberImpl subscriberImpl = new SubscriberImpl(subscriber, new com.mycila.event.api.Subscriber<Event>() {
                    final int methodIndex = access.getIndex(method.getName());
                    @Override
                    public void onEvent(com.mycila.event.api.Event<Event> wrappedEvent) throws Exception {
                        Event event = null;
                        // A callable event is resolved here, once per delivery; an exception from
                        // call() is thrown outside the try below and reaches the buffer's error
                        // handling, not exceptionHandler.
                        if (wrappedEvent.getSource() instanceof CallableEventImpl)
                            event = ((CallableEventImpl) wrappedEvent.getSource()).call();
                        else
                            event = wrappedEvent.getSource();
                        // Events whose body class is neither the annotation's type nor a subtype
                        // of it are dropped for this method without notice.
                        if (subscribeAnnotation.type().isAssignableFrom(event.getBody().getClass())) {
                            try {
                                // A method with no parameters is invoked without the event; any
                                // other method is passed the event as its only argument.
                                if (method.getParameterTypes().length == 0)
                                    access.invoke(subscriber, methodIndex);
                                else
                                    access.invoke(subscriber, methodIndex, event);
                            } catch (Throwable t) {
                                // Anything thrown by the subscriber method, errors included, is
                                // handed to the caller-supplied handler together with the resolved
                                // event.
                                exceptionHandler.handle(t, event);
                            }
                        }
                    }
                });
                // Keyed by the original object so unsubscribe(Object) can remove the subscriptions
                // of all its methods at once.
                _subscriberImpls.put(subscriber, subscriberImpl);
                // The subscription accepts any of the listed topics and any source that is an
                // Event; subscribing through the delegate also creates this subscriber's buffer
                // thread.
                _delegate.subscribe(Topics.anyOf(eventTypes.toArray(new String[eventTypes.size()])), Event.class, subscriberImpl);
            }
        }
    }

    @Override
    public void unsubscribe(Object object) {
        // Removes each method's delegate subscription, which also shuts its buffer down, then
        // forgets the object; for an object never subscribed the collection is empty and nothing
        // happens.
        for (SubscriberImpl impl : _subscriberImpls.get(object)) {
            _delegate.unsubscribe(impl);
        }
        _subscriberImpls.removeAll(object);
    }

    /**
     * Wraps a published source and its topic in the library's event type, stamped with
     * System.nanoTime() at publish; nanoTime values are only meaningful as differences within one
     * JVM.
     */
    private static <E> com.mycila.event.api.Event<E> mkEvent(final Topic topic, final E source) {
        final long timestampInNs = System.nanoTime();
        return new com.mycila.event.api.Event<E>() {
            @Override
            public Topic getTopic() {
                return topic;
            }

            @Override
            public E getSource() {
                return source;
            }

            public long getTimestamp() {
                return timestampInNs;
            }

            @Override
            public String toString() {
                return "Event{timestamp[Ns]=" + timestampInNs + ", topic=" + topic + ", source=" + source + "}";
            }
        };
    }

    /**
     * Builds an immutable subscription; the reachability comes from the subscriber itself when it
     * is Referencable, otherwise from its class, and later decides how SubscriptionList holds the
     * subscription.
     */
    private static <E> Subscription mkSubscription(final TopicMatcher matcher, Class<?> eventType, final Subscriber<E> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(eventType, "Event type");
        Ensure.notNull(subscriber, "Subscriber");
        final Reachability reachability = subscriber instanceof Referencable ? ((Referencable) subscriber).getReachability() : Reachability.of(subscriber.getClass());
        return new Subscription<E>() {
            @Override
            public final TopicMatcher getTopicMatcher() {
                return matcher;
            }

            @Override
            public final Class<?> getEventType() {
                return eventType;
            }

            @Override
            public final Subscriber<E> getSubscriber() {
                return subscriber;
            }

            @Override
            public final Reachability getReachability() {
                return reachability;
            }
        };
    }

    @Override
    public void close() {
        // Shuts down every subscriber buffer through the delegate's close.
        _delegate.close();
    }

    /**
     * Non-static so getOrigin can return the enclosing dispatcher's owner; the millisecond
     * timestamp is taken at construction.
     */
    private class EventImpl implements Event {

        private String _type;
        private Object _body;
        private long _timestampInMs;

        EventImpl(String type, Object body) {
            _type = type;
            _body = body;
            _timestampInMs = System.currentTimeMillis();
        }

        @Override
        public String getType() {
            return _type;
        }

        @Override
        public Object getBody() {
            return _body;
        }

        public long getTimestampInMs() {
            return _timestampInMs;
        }

        public Processor getOrigin() {
            return _owner;
        }
    }

    /**
     * The body is the Callable itself until call() produces a fresh EventImpl with the same type
     * and the callable's result as body.
     */
    private class CallableEventImpl extends EventImpl {

        CallableEventImpl(String type, Callable<? extends Object> body) {
            super(type, body);
        }

        Event call() {
            Event event = null;
            try {
                // The new event is stamped when call() runs, so its timestamp reflects delivery
                // time, not send time.
                event = new EventImpl(getType(), ((Callable<? extends Object>) getBody()).call());
            } catch (Exception e) {
                // Any exception from the callable is rethrown unchecked, with the original as
                // cause.
                throw new RuntimeException(e);
            }
            return event;
        }
    }

    /**
     * Unit placed in each subscriber's buffer: one instance per publish is shared by all buffers,
     * carrying the ref-counted body (or null) alongside the topic and wrapped event.
     */
    private static final class QueueVO {

        private final RefCounted _refCounted;
        private final Topic _topic;
        private final com.mycila.event.api.Event _event;

        QueueVO(RefCounted refCounted, Topic topic, com.mycila.event.api.Event event) {
            _refCounted = refCounted;
            _topic = topic;
            _event = event;
        }

        RefCounted getRefCounted() {
            return _refCounted;
        }

        Topic getTopic() {
            return _topic;
        }

        com.mycila.event.api.Event getEvent() {
            return _event;
        }
    }

    /**
     * Base for the in-process delegate: keeps subscriptions in a SubscriptionMngr and validates
     * arguments, while subclasses decide how published events reach subscribers.
     */
    private static abstract class AbstractDispatcher implements com.mycila.event.api.Dispatcher {

        static final Consumer<QueueVO> NOOP_QUEUE_CALLBACK = vo -> {};

        protected ErrorHandler _errHandler = ErrorHandlers.rethrow();
        protected final SubscriptionMngr _subscriptionMngr = new SubscriptionMngr();

        @Override
        public <E> void subscribe(TopicMatcher matcher, Class<?> eventType, Subscriber<E> subscriber) {
            Ensure.notNull(matcher, "TopicMatcher");
            Ensure.notNull(eventType, "Event type");
            Ensure.notNull(subscriber, "Subscriber");
            _subscriptionMngr.addSubscription(mkSubscription(matcher, eventType, subscriber));
        }

        @Override
        public <E> void unsubscribe(Subscriber<E> subscriber) {
            Ensure.notNull(subscriber, "Subscriber");
            _subscriptionMngr.removeSubscriber(subscriber);
        }

        @Override
        public <E> void publish(Topic topic, E event) {
            Ensure.notNull(topic, "Topic");
            Ensure.notNull(event, "Event source");
        }

        @Override
        public void close() {
            //nop
        }

        /**
         * Takes one reference on a RefCounted event body so it stays alive until delivery
         * finishes; returns null for anything else, including a CallableEventImpl, whose body is
         * the callable rather than its result.
         */
        protected <E> RefCounted attemptIncrementRefCount(Topic topic, E src) {
            RefCounted refCounted = null;
            if (src instanceof Event &&
                    (((Event) src).getBody() instanceof RefCounted)) {
                refCounted = (RefCounted) ((Event) src).getBody();
                refCounted.increment();
            }
            return refCounted;
        }
    }

    /**
     * Publishes on the caller's thread but delivers asynchronously: each distinct subscriber owns
     * a FrameBuffer and a thread that drains it. Non-static so it can use the outer logger and
     * owner.
     */
    private final class SyncPublishAsyncBufferSubscriber extends AbstractDispatcher {

        private final String THREAD_NAME_FORMAT = "EventBuffer(%s => %s)";
        /**
         * Makes buffer creation and teardown run one at a time, so a subscriber is not given a
         * second buffer while another call creates or removes one.
         */
        private final Object SUBSCRIPTION_LOCK = new Object();
        private final int _buffLimit;
        /**
         * Concurrent map so publish can look up buffers without taking SUBSCRIPTION_LOCK.
         */
        private final Map<Subscriber, FrameBuffer<QueueVO>> _subscriberEventBuffers = new ConcurrentHashMap<>();

        public SyncPublishAsyncBufferSubscriber(int buffLimit) {
            _buffLimit = buffLimit;
        }

        @Override
        public <E> void publish(Topic topic, E event) {
            super.publish(topic, event);
            // The reference taken here is released right away when nothing matches, otherwise by
            // the completion callback that brings the counter to zero.
            RefCounted refCounted = attemptIncrementRefCount(topic, event);
            com.mycila.event.api.Event eventInst = mkEvent(topic, event);
            final QueueVO queueVO = new QueueVO(refCounted, topic, eventInst);
            final List<Subscription> subscriptionsForTopic = _subscriptionMngr.getSubscriptions(eventInst);
            // Counts subscriptions, not distinct buffers: a subscriber registered twice is pushed
            // the same QueueVO twice and counts twice.
            final AtomicInteger numbSubscribers = new AtomicInteger(subscriptionsForTopic.size());
            if (numbSubscribers.get() <= 0) {
                if (refCounted != null)
                    refCounted.decrement();
                return; //no need to even proceed, nothing to do
            }
            final Consumer<QueueVO> callback;
            // Without a RefCounted body nothing needs releasing, so the shared no-op callback
            // avoids creating a closure per publish.
            if (refCounted == null) {
                callback = NOOP_QUEUE_CALLBACK;
            } else {
                // Example: with three matching subscriptions the counter goes 3, 2, 1, 0 as
                // deliveries finish, and only the call that reaches 0 decrements the body,
                // offsetting the increment made above.
                callback = vo -> {
                    if (numbSubscribers.decrementAndGet() == 0) {
                        refCounted.decrement();
                    }
                };
            }
            for (Subscription subscription: subscriptionsForTopic) {
                Subscriber subscriber = subscription.getSubscriber();
                FrameBuffer<QueueVO> subscriberEventBuffer = _subscriberEventBuffers.get(subscriber);
                // A subscription with no registered buffer is skipped and counted as done;
                // subscribe adds the subscription before it creates the buffer.
                if (subscriberEventBuffer == null) {
                    callback.accept(queueVO);
                    continue;
                }
                // When push returns false, the failure is only logged for this subscriber.
                if (!subscriberEventBuffer.push(queueVO, callback)) {
                    Object bodyObj = ((Event) queueVO.getEvent().getSource()).getBody();
                    Object targetObj = subscriber instanceof SubscriberImpl ? ((SubscriberImpl) subscriber).getTarget() : subscriber;
                    // MessageFormat placeholders; the doubled quote renders as a single
                    // apostrophe.
                    _logger.log(Level.INFO, "Dispatcher of {0} failed to push object {1}@{2} to subscriber''s ({3}@{4}) event buffer",
                            new Object[] {
                                _owner.getPluginID(),
                                bodyObj.getClass().getName(), System.identityHashCode(bodyObj),
                                targetObj.getClass().getName(), System.identityHashCode(targetObj)
                            });
                }
            }
        }

        @Override
        public <E> void subscribe(TopicMatcher matcher, Class<?> eventType, Subscriber<E> subscriber) {
            // The subscription is registered before the buffer exists, so a concurrent publish may
            // see it without a buffer; publish counts that case as already handled.
            super.subscribe(matcher, eventType, subscriber);
            synchronized (SUBSCRIPTION_LOCK) {
                // A subscriber subscribed again keeps its existing buffer and thread; only the
                // extra subscription is added.
                if (_subscriberEventBuffers.containsKey(subscriber))
                    return; //this subscriber already has an event buffer
                // The buffer holds up to _buffLimit entries, and its listener runs on the buffer's
                // thread for each dequeued QueueVO.
                FrameBuffer<QueueVO> eventBuffer = new FrameBuffer<>(_buffLimit, 100L, new FrameBuffer.Listener.Mixin<QueueVO>() {
                    @Override
                    public void onRead(QueueVO vo, Consumer<QueueVO> callback) {
                        try {
                            // A failing subscriber is reported to _errHandler with no dispatcher
                            // argument, and the completion callback still runs afterwards if the
                            // handler returns.
                            subscriber.onEvent(vo.getEvent());
                        } catch (Exception ex) {
                            _errHandler.onError(null, vo.getEvent(), ex);
                        }
                        callback.accept(vo);
                    }
                });
                // Read timeouts of an idle buffer are not logged.
                eventBuffer.logReadTimeouts(false);
                _subscriberEventBuffers.put(subscriber, eventBuffer);
                // Example: an owner with plugin ID p and a target of class a.B give the thread
                // name "EventBuffer(p => a.B)".
                eventBuffer.startup(String.format(THREAD_NAME_FORMAT,
                        describeObjectForThreadName(_owner),
                        describeObjectForThreadName(subscriber)));
            }
        }

        @Override
        public <E> void unsubscribe(Subscriber<E> subscriber) {
            // Subscriptions are dropped first, so later publishes no longer select this subscriber
            // while its buffer is shut down.
            super.unsubscribe(subscriber);
            synchronized (SUBSCRIPTION_LOCK) {
                final FrameBuffer<QueueVO> eventBuffer = _subscriberEventBuffers.get(subscriber);
                // Shutdown is deferred until the buffer reports RUNNING, polling once per second;
                // the lock stays held meanwhile, so other subscribe and unsubscribe calls wait
                // too.
                while (eventBuffer.currState() != Runner.Listener.STATE.RUNNING) {
                    _logger.log(Level.INFO, "Waiting for event buffer to start before it can be shut down...");
                    Time.sleep(Duration.of(1, ChronoUnit.SECONDS).toMillis());
                }
                eventBuffer.shutdown();
                // Afterwards publish finds no buffer for this subscriber and counts any leftover
                // subscription as done.
                _subscriberEventBuffers.remove(subscriber);
            }
        }

        @Override
        public void close() {
            super.close();
            synchronized (SUBSCRIPTION_LOCK) {
                // Keys are copied first because unsubscribe removes entries from the map being
                // walked; taking SUBSCRIPTION_LOCK again inside unsubscribe works because Java
                // monitors are reentrant.
                for (Subscriber subscriber : ImmutableList.copyOf(_subscriberEventBuffers.keySet())) {
                    unsubscribe(subscriber);
                }
            }
        }

        /**
         * Produces the readable halves of a buffer thread name: the plugin ID for a Processor, the
         * wrapped target's class name for a SubscriberImpl, otherwise the class name.
         */
        private String describeObjectForThreadName(Object obj) {
            if (obj == null) {
                return "<null>";
            } else if (obj instanceof Processor) {
                Processor processor = (Processor) obj;
                return processor.getPluginID();
            } else if (obj instanceof SubscriberImpl) {
                return describeObjectForThreadName(((SubscriberImpl) obj).getTarget());
            } else {
                return obj.getClass().getName();
            }
        }
    }

    /**
     * Keeps the master subscription list plus a per-topic cache of matching subscriptions built on
     * first lookup; add and remove update both, so cached lists stay in step with the master list.
     */
    private static final class SubscriptionMngr<E> {

        private final SubscriptionList<E> _subscriptions = new SubscriptionList<>();
        private final ConcurrentHashMap<Topic, SubscriptionList<E>> _mappedSubscriptions = new ConcurrentHashMap<>();

        void addSubscription(final Subscription<E> subscription) {
            _subscriptions.add(subscription);
            //fill caching impl
            for (Map.Entry<Topic, SubscriptionList<E>> entry: _mappedSubscriptions.entrySet()) {
                Topic topic = entry.getKey();
                if (subscription.getTopicMatcher().matches(topic)) {
                    entry.getValue().add(subscription);
                }
            }
        }

        /**
         * Removes every subscription of this subscriber, compared with equals; removing from the
         * master list while walking it works because its iterator reads a copy-on-write snapshot.
         */
        void removeSubscriber(Subscriber<E> subscriber) {
            //remove from the source
            for (Subscription<E> subscription: _subscriptions) {
                if (!subscription.getSubscriber().equals(subscriber))
                    continue;
                _subscriptions.remove(subscription);
                //remove from caching impl
                for (Map.Entry<Topic, SubscriptionList<E>> entry: _mappedSubscriptions.entrySet()) {
                    Topic topic = entry.getKey();
                    if (subscription.getTopicMatcher().matches(topic)) {
                        entry.getValue().remove(subscription);
                    }
                }
            }
        }

        /**
         * Builds the list for a topic from the master list on first use; if another thread cached
         * one first, putIfAbsent returns that list and it is used, so all callers share one
         * instance.
         */
        private SubscriptionList<E> getSubscriptionsForTopic(final Topic topic) {
            SubscriptionList<E> subscriptionList = _mappedSubscriptions.get(topic);
            if (subscriptionList == null) {
                subscriptionList = new SubscriptionList<>();
                for (Subscription<E> subscription: _subscriptions) {
                    if (subscription.getTopicMatcher().matches(topic))
                        subscriptionList.add(subscription);
                }
                SubscriptionList<E> old = _mappedSubscriptions.putIfAbsent(topic, subscriptionList);
                if (old != null)
                    subscriptionList = old;
            }
            return subscriptionList;
        }

        Iterator<Subscription<E>> getSubscriptionIterator(com.mycila.event.api.Event<E> event) {
            Topic topic = event.getTopic();
            final SubscriptionList<E> subscriptionList = getSubscriptionsForTopic(topic);
            final Class<?> eventType = event.getSource().getClass();
            return new FilterIterator<Subscription<E>, Subscription<E>>(subscriptionList.iterator()) {
                @Override
                protected Subscription<E> filter(final Subscription<E> subscription) {
                    // Keeps subscriptions whose declared event type accepts the source class;
                    // those registered with Event.class accept every Event wrapper,
                    // CallableEventImpl included.
                    return subscription.getEventType().isAssignableFrom(eventType) ? subscription : null;
                }
            };
        }

        /**
         * Collected into a list so publish knows the subscription count before pushing anything.
         */
        List<Subscription<E>> getSubscriptions(com.mycila.event.api.Event<E> event) {
            final List<Subscription<E>> subscriptions = new ArrayList<>();
            final Iterator<Subscription<E>> subscriptionsIterator = getSubscriptionIterator(event);
            while (subscriptionsIterator.hasNext()) {
                Subscription<E> subscription = subscriptionsIterator.next();
                subscriptions.add(subscription);
            }
            return subscriptions;
        }

        private static final class SubscriptionList<E> implements Iterable<Subscription<E>> {

            /**
             * Holds each subscription through the Ref its reachability produces, so entries are
             * read via get(), which may return null.
             */
            private final CopyOnWriteArrayList<Ref<Subscription<E>>> _subscriptions = new CopyOnWriteArrayList<Ref<Subscription<E>>>();

            public boolean add(final Subscription<E> subscription) {
                return _subscriptions.add(subscription.getReachability().wrap(subscription));
            }

            public void remove(final Subscription<E> subscription) {
                // Removes every ref that points to an equal subscription, not just the first.
                for (final Ref<Subscription<E>> ref : _subscriptions) {
                    if (subscription.equals(ref.get())) {
                        _subscriptions.remove(ref);
                    }
                }
            }

            public boolean isEmpty() {
                return _subscriptions.isEmpty();
            }

            public int size() {
                return _subscriptions.size();
            }

            @Override
            public Iterator<Subscription<E>> iterator() {
                return new FilterIterator<Subscription<E>, Ref<Subscription<E>>>(_subscriptions.iterator()) {
                    @Override
                    protected Subscription<E> filter(final Ref<Subscription<E>> ref) {
                        final Subscription<E> next = ref.get();
                        // Refs that no longer yield a subscription are pruned during iteration,
                        // and returning null leaves them out of the result.
                        if (next == null) {
                            _subscriptions.remove(ref);
                        }
                        return next;
                    }
                };
            }
        }
    }

    /**
     * Pairs the subscribed object with the per-method subscriber. equals is not overridden, so
     * removal and buffer lookup go by instance, and getTarget feeds log messages and thread names.
     */
    private static class SubscriberImpl<E> implements com.mycila.event.api.Subscriber<E> {

        private Object _target;
        private com.mycila.event.api.Subscriber<E> _delegate;

        SubscriberImpl(Object target, com.mycila.event.api.Subscriber<E> delegate) {
            _target = target;
            _delegate = delegate;
        }

        @Override
        public void onEvent(com.mycila.event.api.Event<E> event) throws Exception {
            _delegate.onEvent(event);
        }

        public Object getTarget() {
            return _target;
        }
    }
}
