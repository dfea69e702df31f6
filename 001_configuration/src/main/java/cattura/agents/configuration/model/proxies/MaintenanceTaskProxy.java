/*
 * Starts background maintenance tasks and keeps them for lookup. A Builder gathers a Runnable or
 * Runner.Listener, an optional title and an optional interval. submit wraps the listener in
 * CycleEvery when an interval is set, starts it on its own Runner, and records the task under its
 * concrete class. get and getAll then find tasks by exact class or by supertype.
 */
package cattura.agents.configuration.model.proxies;

import cattura.utils.concurrent.vos.Runner;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MaintenanceTaskProxy extends Proxy {
    private static final Logger LOGGER = Logger.getLogger(MaintenanceTaskProxy.class.getName());
    public static final String                  NAME = MaintenanceTaskProxy.class.getSimpleName();
    
    /**
     * Keyed by the task's concrete class, so submitting a second task of the same class replaces
     * the first entry.
     */
    private Map<Class, VO> _taskVOs = Maps.newConcurrentMap();

    public MaintenanceTaskProxy() {
        super(NAME);
    }
    
    public Builder builder() {
        return new Builder();
    }
    
    /**
     * Tries an exact class match first. Otherwise it returns any recorded task assignable to the
     * type, with no defined order among several matches.
     */
    public <T> Optional<T> get(Class<T> type) {
        if(_taskVOs.containsKey(type)) {
            return Optional.of((T)_taskVOs.get(type).getTask());
        }
        return streamAll(type).findFirst();
    }
    
    public <T> Set<T> getAll(Class<T> type) {
        return streamAll(type).collect(Collectors.toSet());
    }
    
    private <T> Stream<T> streamAll(Class<T> type) {
        // Matches on the recorded task's class, which for withRunnable is the Runnable itself and
        // not its Runner.Listener wrapper.
        return _taskVOs.entrySet().stream().filter(entry -> type.isAssignableFrom(entry.getKey())).map(Map.Entry::getValue).map(vo -> (T) vo.getTask());
    }
    
    @Data
    private static class VO {
        private final Object _task;
        private final Runner _runner;
    }
    
    public class Builder {
        private Object _task;
        private String _title;
        /**
         * Zero means the listener runs as given, without a CycleEvery wrapper.
         */
        private Duration _interval = Duration.ZERO;
        private Runner.Listener _listener;
        
        public Builder withInterval(Duration interval) {
            this._interval = interval;
            return this;
        }
        
        public Builder withTitle(String title) {
            this._title = title;
            return this;
        }
        
        /**
         * withRunnable and withListener overwrite each other, so the last call wins. submit needs
         * one of them, since it reads _task's class.
         */
        public Builder withRunnable(Runnable runnable) {
            this._task = runnable;
            _listener = new Runner.Listener.WithRunnable(runnable);
            return this;
        }
        
        public Builder withListener(Runner.Listener listener) {
            this._task = listener;
            _listener = listener;
            return this;
        }
        
        public void submit() {
            // With no title set, the task's simple class name is used.
            String title = MoreObjects.firstNonNull(_title, _task.getClass().getSimpleName());
            Runner.Listener listener = _listener;
            if(!_interval.isZero()) {
                listener = new Runner.Listener.CycleEvery(listener, _interval);
            }
            LOGGER.log(Level.INFO, "Started task {0}" , title);
            Runner runner = new Runner.Atomic(title, true);
            runner.register(listener);
            runner.requestStartup();
            // Recorded only after startup has been requested on the new Runner.
            _taskVOs.put(_task.getClass(), new MaintenanceTaskProxy.VO(_task, runner));
        }
    }
}
