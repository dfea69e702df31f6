/*
 * Creates the event dispatcher a processor uses; the only implementation here, Mycila, builds a
 * new MycilaDispatcher owned by the given processor on every call.
 */
package cattura.processor.engine.factory;

import cattura.processor.engine.impl.MycilaDispatcher;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Dispatcher;

public interface DispatcherFactory {

    Dispatcher createDispatcher(Processor owner);

    class Mycila implements DispatcherFactory {
        @Override
        public Dispatcher createDispatcher(Processor owner) {
            return new MycilaDispatcher(owner);
        }
    }
}
