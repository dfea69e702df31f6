package cattura.utils.concurrent.vos;

import cattura.utils.validators.Validate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.State;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a custom thread that is used to avoid use an unsafe
 * java.lang.Thread.stop() operation.
 *
 */
public final class ThreadWrapper {

    public static final String NAME = ThreadWrapper.class.getName();
    public static final Logger LOGGER = Logger.getLogger(ThreadWrapper.NAME);

    /**
     * Guards every read and replacement of _currThread.
     */
    private final Object LOCK = new Object();
    private final String _threadName;
    private final boolean _isDaemon;
    private final Runnable _runnable;

    private Thread _currThread;

    /**
     *
     * @param isDaemon daemon status will transfers to new spawned-created
     * threads.
     * @param runnable object containing the actual work to execute
     */
    public ThreadWrapper(boolean isDaemon, Runnable runnable) {
        // The class name is used as the default thread name.
        this(NAME, isDaemon, runnable);
    }

    /**
     *
     * @param name name to assign to the new thread.
     * @param isDaemon daemon status will transfer to new spawned-created
     * threads.
     * @param runnable object containing the actual work to execute
     */
    public ThreadWrapper(String name, boolean isDaemon, Runnable runnable) {
        super();

        if (runnable == null) {
            throw new IllegalArgumentException("Runnable must be valid otherwise this class is wasting memory.");
        }

        _threadName = Validate.assureValid(name, NAME);
        _isDaemon = isDaemon;
        _runnable = runnable;
    }

    /**
     * Assures that the current thread is running, otherwise, it will restat it.
     *
     * @param interruptIfWaitingOrBlocked on `true` will interrupt (safely)
     * waiting or blocked threads; will work only if the running implementation
     * takes as predicate that isInterrupted() is true.
     */
    public void assureRunning(boolean interruptIfWaitingOrBlocked) {
        synchronized (LOCK) {
            if (_currThread == null) {
                restart(false, true);
                return;
            }

            // An interrupted thread is replaced without being interrupted again. The old one is
            // only dropped from this wrapper.
            if (_currThread.isInterrupted()) {
                restart(false, true);
                return;
            }

            // For the rest, checks if should stop or not
            switch (state()) {
                case BLOCKED: {
                    // With interruptIfWaitingOrBlocked false, the old thread is left to run on, so
                    // that no second thread runs the same runnable beside it.
                    if (interruptIfWaitingOrBlocked) {
                        restart(true, true);
                    }
                    break;
                }
                case NEW: {
                    // NEW here means a thread spawned by restart(..., false) but not started yet.
                    _currThread.start();
                    break;
                }
                case TIMED_WAITING: {
                    if (interruptIfWaitingOrBlocked) {
                        restart(true, true);
                    }
                    break;
                }
                case WAITING: {
                    if (interruptIfWaitingOrBlocked) {
                        restart(true, true);
                    }
                    break;
                }
                case TERMINATED: {
                    restart(false, true);
                    break;
                }
                // RUNNABLE threads are left alone.
                default: // NOTHING
                    break;
            }
        }
    }

    /**
     *
     * @param interruptPrev interrupts previous thread
     * @param startNow start immediately the new thread
     */
    public void restart(boolean interruptPrev, boolean startNow) {
        synchronized (LOCK) {
            if (interruptPrev) {
                interrupt();
            }

            spawn();

            if (startNow) {
                _currThread.start();
            }
        }
    }

    /**
     * Interrupts the previous thread and set the current thread to null.
     */
    public void interrupt() {
        synchronized (LOCK) {
            // Dead or already interrupted threads are not interrupted again, and the reference is
            // kept.
            if (!isAliveAndUsable(_currThread)) {
                return;
            }

            _currThread.interrupt();
            // Clearing the reference makes join() return at once and makes assureRunning() spawn a
            // fresh thread.
            _currThread = null;
        }
    }

    /**
     * Joins a running thread without timeout. If thread is interrupted it will
     * return immediately as well as if thread is not running.
     *
     * @throws InterruptedException
     * @see Thread.join() method.
     */
    public void join() throws InterruptedException {
        // A timeout of 0 means Thread.join waits with no limit.
        join(0L);
    }

    /**
     * Joins a running thread with the given timeout. If thread is interrupted
     * it will return immediately as well as if thread is not running.
     *
     * @param ms timeout in milliseconds
     * @throws InterruptedException
     * @see Thread.join(ms)
     */
    public void join(long ms) throws InterruptedException {
        Thread currThread;

        synchronized (LOCK) {
            if (!isAliveAndUsable(_currThread)) {
                return;
            }

            // The reference is copied under the lock and joined outside it, so restart() or
            // interrupt() from other threads is not held up for the whole join.
            currThread = _currThread;
        }

        currThread.join(ms);
    }

    public State state() {
        synchronized (LOCK) {
            // A null thread, for example after interrupt(), is reported as NEW.
            return _currThread == null ? State.NEW : _currThread.getState();
        }
    }

    public boolean isAliveAndUsable() {
        synchronized (LOCK) {
            return isAliveAndUsable(_currThread);
        }
    }

    public boolean isRunning() {
        synchronized (LOCK) {
            return isRunning(_currThread);
        }
    }

    public boolean isRunningOrWaiting() {
        synchronized (LOCK) {
            return isRunningOrWaiting(_currThread);
        }
    }

    /**
     *
     * @return the name assigned to spawned-created threads.
     */
    public String threadName() {
        return _threadName;
    }

    /**
     *
     * @return true on creation the daemon status of threads is set to true,
     * otherwise false.
     */
    public boolean isDaemon() {
        return _isDaemon;
    }

    /**
     *
     * @return the code set at-creation that will run in a spawned-created
     * thread.
     */
    public Runnable runnable() {
        return _runnable;
    }

    // PRIVATE AREA
    private void spawn() {
        Thread thread;
        thread = _threadName != null
                ? new Thread(_runnable, _threadName) : new Thread(_runnable);

        // Uncaught errors are logged at WARNING with the stack trace. The thread still ends in
        // TERMINATED, which assureRunning() restarts.
        thread.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                StringWriter out = new StringWriter();
                error.printStackTrace(new PrintWriter(out));                
                
                LOGGER.log(
                        Level.WARNING,
                        "Exception {0} occurred in thread {1}: {2} "
                        + "\r\n {3}", 
                        new Object[]{error.getClass().getName(), thread.getName(), error.getLocalizedMessage(), out.toString()
                });
            }
        });
        thread.setDaemon(_isDaemon);
        // Every spawned thread runs at maximum priority.
        thread.setPriority(Thread.MAX_PRIORITY);

        // LOCK is reentrant, and spawn() is reached only from restart(), which already holds it.
        synchronized (LOCK) {
            _currThread = thread;
        }
    }

    // STATIC AREA
    /**
     * Checks if thread is alive and not interrupted.
     *
     * @param thread thread instance
     * @return true thread is alive and not interrupted, otherwise false.
     */
    public static boolean isAliveAndUsable(Thread thread) {
        // True only for a non-null, alive, non-interrupted thread.
        return !(thread == null || !thread.isAlive() || thread.isInterrupted());
    }

    public static boolean isRunning(Thread thread) {
        if (!isAliveAndUsable(thread)) {
            return false;
        }
        return thread.getState() == State.RUNNABLE;
    }

    public static boolean isRunningOrWaiting(Thread thread) {
        if (!isAliveAndUsable(thread)) {
            return false;
        }
        State threadState = thread.getState();

        // After the alive check, this holds for RUNNABLE, BLOCKED, WAITING and TIMED_WAITING.
        return !(threadState == State.NEW || threadState == State.TERMINATED);
    }

    public static boolean releaseAllQueuedThread( Semaphore semaphore ) {
        if ( semaphore == null ) return false;
        
        try {
            // Releases only the shortfall between waiters and free permits. For example, 5 queued
            // and 2 available gives 3 releases; with 2 queued and 5 available, nothing is
            // released.
            int queuedThreads = semaphore.getQueueLength() - semaphore.availablePermits();
            while ( queuedThreads > 0 ) {
                queuedThreads--;
                semaphore.release();
            }
            
            return true;
        }catch( Throwable ex ) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        
        return false;
    }
    
    public static boolean block(Semaphore semaphore) {
        if ( semaphore == null ) return false;
        
        try {
            // Remove all positive permits available (excluding acumulated
            // permits in negative state)
            semaphore.drainPermits();
            // After the drain, the caller waits until another thread releases a permit. An
            // interrupt while waiting is logged and reported as false.
            semaphore.acquire();
        }catch( Throwable ex ) {
            if ( ex instanceof InterruptedException ) Thread.currentThread().interrupt();
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
    public static boolean wait(Object object) {
        if ( object == null ) return false;
        
        try {
            // The monitor must be held to call wait(). This returns after a single wakeup, and an
            // interrupt yields false.
            synchronized( object ){
                object.wait();
            }
        }catch( Throwable ex ) {
            if ( ex instanceof InterruptedException ) Thread.currentThread().interrupt();
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
    public static boolean notify(Object object) {
        if ( object == null ) return false;
        
        try {
            // The monitor must be held to call notify(). Only one thread waiting on the same
            // object is woken.
            synchronized( object ){
                object.notify();
            }
        }catch( Throwable ex ) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
    public static boolean notifyAll(Object object) {
        if ( object == null ) return false;
        
        try {
            synchronized( object ){
                object.notifyAll();
            }
        }catch( Throwable ex ) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
}
