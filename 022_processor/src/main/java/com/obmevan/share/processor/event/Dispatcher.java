/*
 * Declares a closeable event bus: callers publish events either by type and body, as a ready
 * Event, or with the body supplied as a Callable, and register receivers together with a handler
 * for exceptions raised while handling an event.
 */
package com.obmevan.share.processor.event;

import java.io.Closeable;
import java.util.concurrent.Callable;

public interface Dispatcher extends Closeable {

    void send(String type, Object body);

    void sendToEach(String type, Callable<? extends Object> body);

    void send(Event event);


    default void subscribe(Object receiver) {
        // The single-argument form uses DEFAULT, so receiver exceptions reach the current thread's
        // uncaught-exception handler.
        subscribe(receiver, Dispatcher.UncaughtExceptionHandler.DEFAULT);
    }

    void subscribe(Object receiver, UncaughtExceptionHandler exceptionHandler);

    void unsubscribe(Object receiver);

    /**
     * Redeclared without a throws clause, so callers can close a Dispatcher without handling
     * IOException.
     */
    void close();


    interface UncaughtExceptionHandler {
        static final UncaughtExceptionHandler NOOP = (exception, event) -> {
        };
        /**
         * Forwards only the exception to the running thread's handler and drops the event; if that
         * thread has no handler, the exception is silently lost.
         */
        static final UncaughtExceptionHandler DEFAULT = (exception, event) -> {
            Thread thread = Thread.currentThread();
            Thread.UncaughtExceptionHandler threadExceptionHandler = thread.getUncaughtExceptionHandler();
            if (threadExceptionHandler != null) {
                threadExceptionHandler.uncaughtException(thread, exception);
            }
        };

        void handle(Throwable exception, Event event);
    }

}
