/*
 * Routes events to listeners through a private dispatcher and reports listener failures as a
 * "HANDLE_EXCEPTION" notification whose body is the throwable. Listeners come either from an
 * object's public methods annotated with Processor.Subscribe, each wrapped in an
 * AnnotatedObserver, or from plain consumers; each is held in a Subscriber that catches what it
 * throws. emit runs synchronous events on the caller's thread, one subscriber after another, and
 * hands other events to one sender thread that passes them to each subscriber's own handler
 * thread. Static helpers classify events as internal, user-interface or synchronous from their
 * annotations and category.
 */
package cattura.agents.configuration.model.proxies.events;

import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.SynchronousEvent;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;
import cattura.utils.reflection.ReflectWrapper;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.val;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

@SuppressWarnings("WeakerAccess")
public class EventMonitoringProxy extends Proxy {
   public static final String NAME = EventMonitoringProxy.class.getSimpleName();

   /**
    * Every Subscriber is given this handler, so an exception from any listener becomes a
    * notification from this proxy; the thread argument is not passed on.
    */
   private final DispatcherImpl _dispatcher =
      new DispatcherImpl(($thread, $throwable) -> sendNotification(
         "HANDLE_EXCEPTION", $throwable
      ));

   public EventMonitoringProxy() {
      super(NAME, null);
   }

   public void subscribe(Object $observer) {
      _dispatcher.subscribe($observer);
   }

   @SuppressWarnings("unused")
   public void addListener(Consumer<Event> $listener) {
      _dispatcher.addListener($listener);
   }

   /**
    * For an event that is not synchronous this returns before any listener has run, and the future
    * built by sendAsync is not handed back, so a caller cannot wait for delivery.
    */
   public void emit(Event $event) {
      _dispatcher.send($event);
   }

   public static boolean isInternalEvent(Event $event) {
      val reflector = ReflectWrapper
         .forInstance($event)
         .searchSuper(true);
      val internal = reflector.annotation(Internal.class);

      if (internal.isPresent()) return true;

      // Fully qualified because the imported Event is the processor interface, not the
      // configuration-model class.
      if ($event instanceof cattura.agents.configuration.model.vos.events.Event) {
         val configurationEvent = (cattura.agents.configuration.model.vos.events.Event)$event;

         return configurationEvent.getEventType().getCategory() == EventType.Category.INTERNAL;
      }

      return false;
   }

   public static boolean isUserInterfaceEvent(Event $event) {
      val reflector = ReflectWrapper
         .forInstance($event)
         .searchSuper(true);
      val internal = reflector.annotation(Internal.class);

      // The annotation's userInterfaceEvent flag is the only source, so an event that is internal
      // only through its INTERNAL category is never a user-interface event.
      if (internal.isPresent()) return internal.get().userInterfaceEvent();

      return false;
   }

   public static boolean isSynchronousEvent(Event $event) {
      // The annotation is checked on the event's runtime class with isAnnotationPresent, not
      // through ReflectWrapper as in the two methods above.
      return $event instanceof SynchronousEvent ||
             $event.getClass().isAnnotationPresent(Synchronous.class);
   }


   private static class DispatcherImpl implements Dispatcher {
      /**
       * A copy-on-write list lets listeners be added while a send iterates; each send works on a
       * snapshot and does not see listeners added during it.
       */
      private final List<Subscriber> _subscribers = Lists.newCopyOnWriteArrayList();
      private final Thread.UncaughtExceptionHandler _exceptionHandler;
      private final ThreadFactory _threadFactory =
         new ThreadFactoryBuilder()
            .setNameFormat("Async dispatcher sender thread %d")
            .setDaemon(true)
            .build();
      /**
       * With one sender thread, asynchronous events are handed to subscribers in the order emit
       * was called.
       */
      private Executor _asyncSender = Executors.newSingleThreadExecutor(_threadFactory);

      DispatcherImpl(Thread.UncaughtExceptionHandler $exceptionHandler) {
         _exceptionHandler = $exceptionHandler;
      }

      @Override
      public void subscribe(Object $subscriber, UncaughtExceptionHandler $exceptionHandler) {
         for (val method : $subscriber.getClass().getMethods()) {
            if (!(Modifier.isPublic(method.getModifiers()) &&
                method.isAnnotationPresent(Processor.Subscribe.class))) continue;

            val annotation = method.getAnnotation(Processor.Subscribe.class);
            Consumer<Event> listener;

            // A single event name wins over a list of names, which wins over an event class
            if (!Strings.isNullOrEmpty(annotation.event()) && !annotation.event().equals("*"))
               listener = new AnnotatedObserver($subscriber, method, annotation.event());
            else if (annotation.events().length > 0)
               listener = new AnnotatedObserver($subscriber, method, annotation.events());
            else
               listener = new AnnotatedObserver($subscriber, method, annotation.type());

            // Each annotated method becomes its own Subscriber with its own handler thread. For
            // example, event "*" with an empty events list falls through to matching by
            // annotation.type().
            addListener(listener);
         }
      }
      @Override
      public void unsubscribe(Object $subscriber) {
         throw new UnsupportedOperationException("unsubscribe() not supported");
      }

      @Override
      public void send(String $type, Object $body) {
         // The wrapper records the current time when it is built and has a null origin.
         send(new EventImpl($type, $body));
      }

      @Override
      public void send(Event $event) {
         // Delivery mode depends only on the event, never on the listener.
         if (isSynchronousEvent($event)) sendSync($event);
         else sendAsync($event);
      }

      @Override
      public void sendToEach(String $type, Callable<? extends Object> $event) {
         throw new UnsupportedOperationException("sendToEach() not supported");
      }

      @Override
      public void close() {
         throw new UnsupportedOperationException("close() not supported");
      }

      void addListener(Consumer<Event> $listener) {
         // A listener is never deduplicated: adding the same consumer twice delivers each event to
         // it twice.
         _subscribers.add(new Subscriber($listener, _exceptionHandler));
      }

      private void sendSync(Event $event) {
         // Runs in registration order on the caller's thread; since Subscriber.accept catches
         // everything, a failing listener is reported and the later ones still run.
         _subscribers.forEach($subscriber -> $subscriber.accept($event));
      }

      /**
       * The sender thread only submits work: one slow listener delays its own queue but not the
       * others, and each listener still sees events in submission order.
       */
      private ListenableFuture<Void> sendAsync(Event $event) {
         SettableFuture<Void> future = SettableFuture.create();

         _asyncSender.execute(() -> {
            val futures =
               _subscribers
                  .stream()
                  .map($subscriber -> $subscriber.acceptAsync($event))
                  .collect(Collectors.toList());
            val combinedFuture = Futures.allAsList(futures);

            // Completes once every subscriber has handled the event
            combinedFuture.addListener(() -> future.set(null), _asyncSender);
         });

         return future;
      }
   }

   @Data
   private static class EventImpl implements Event {
      private final String _type;
      private final Object _body;
      /**
       * Set when the event object is created, not when it is delivered.
       */
      private final long _timestampInMs = System.currentTimeMillis();
      private final Processor _origin = null;
   }

   @Data
   private static class Subscriber implements Consumer<Event> {
      private final Consumer<Event> _callback;
      private final Thread.UncaughtExceptionHandler _exceptionHandler;
      /**
       * A single daemon thread per subscriber makes it handle asynchronous events one at a time,
       * and it does not keep the JVM alive.
       */
      private final ListeningExecutorService _handlerThread =
         MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
               .setNameFormat("Async dispatcher handler %d")
               .setDaemon(true)
               .build()
         ));

      @Override
      public void accept(Event $event) {
         try {
            _callback.accept($event);
         } catch (Throwable $throwable) {
            // The thread reported is the caller's for synchronous sends and the handler thread for
            // asynchronous ones.
            _exceptionHandler.uncaughtException(Thread.currentThread(), $throwable);
         }
      }

      public ListenableFuture<Void> acceptAsync(Event $event) {
         return _handlerThread.submit(() -> {
            accept($event);

            return null;
         });
      }
   }

   private static class AnnotatedObserver implements Consumer<Event> {
      private final Object _subject;
      private final Method _method;
      /**
       * Null for observers built from names, so those match by name only.
       */
      private Class _eventType;
      private final List<String> _eventTypeNames;
      private final boolean _takesArgument;

      AnnotatedObserver(Object $subject, Method $method, Class $eventType) {
         // A handler with two or more parameters is rejected here with IllegalArgumentException,
         // so the whole subscribe call fails on it.
         Preconditions.checkArgument($method.getParameterCount() <= 1);

         _takesArgument = $method.getParameterCount() > 0;
         if (_takesArgument) {
            val parameterType = $method.getParameterTypes()[0];
            // Without an explicit event class, the handler's parameter type decides
            if ($eventType == Object.class)
               $eventType = parameterType;
            // An explicit event class must be passable to the parameter, or construction fails.
            Preconditions.checkArgument(parameterType.isAssignableFrom($eventType));
         }

         _subject = $subject;
         _method = $method;
         _eventType = $eventType;
         _eventTypeNames = Collections.EMPTY_LIST;
      }

      AnnotatedObserver(Object $subject, Method $method, String... $eventTypeNames) {
         Preconditions.checkArgument($method.getParameterCount() <= 1);
         _takesArgument = $method.getParameterCount() > 0;
         _subject = $subject;
         _method = $method;
         // The parameter type is not checked here; an event it cannot take makes invoke throw
         // IllegalArgumentException, which is wrapped below.
         _eventTypeNames = Arrays.asList($eventTypeNames);
      }

      @Override
      public void accept(Event $event) {
         if (!isEventHandleable($event)) return;

         try {
            if (_takesArgument)
               _method.invoke(_subject, $event);
            else
               _method.invoke(_subject);
         } catch (Exception $exception) {
            // The reflective exception, usually InvocationTargetException carrying the handler's
            // own error, is wrapped so Subscriber reports it with the handler's class and method
            // name.
            throw new RuntimeException("Event handler " + _subject.getClass().getName() + "." + _method.getName() +
                                       " threw " + $exception.getClass().getSimpleName(), $exception);
         }
      }

      private boolean isEventHandleable(Event $event) {
         if (_eventType != null && _eventType.isAssignableFrom($event.getClass()))
            return true;

         // Names match either the event type or the simple or full name of the event class or a superclass
         for (val eventTypeName : _eventTypeNames) {
            // Example: names ["click"] match an event whose getType() is "CLICK", and also an
            // event of class ClickEvent if "ClickEvent" is listed, ignoring case.
            if ($event.getType().equalsIgnoreCase(eventTypeName) || checkEventClassName(eventTypeName, $event))
               return true;
         }

         return false;
      }

      private boolean checkEventClassName(String $eventTypeName, Event $event) {
         // Walks superclasses up to Object but not interfaces, so the name "Object" matches every
         // event while an interface name never matches.
         for (Class cls = $event.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getSimpleName().equalsIgnoreCase($eventTypeName) ||
                cls.getName().equalsIgnoreCase($eventTypeName))
               return true;
         }

         return false;
      }
   }
}
