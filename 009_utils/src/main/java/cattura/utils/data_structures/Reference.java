/*
 * Generic reference holders: a callback-notifying value cell (Observer), a lock-guarded slot with
 * a fallback value (Delegate), a deprecated previous/current pair (Exchange), and a registry that
 * picks implementations whose conditions all pass (Group.ConditionalTrigger). Each interface nests
 * a working Default and a no-op Option variant. Observer.Default routes every write through set(),
 * so compareAndSet and ifNotWithinThenSet notify the callback too. Delegate.Default fixes its
 * fallback from getOption() while its fields are initialized, and clear() restores it.
 * ConditionalTrigger.Default recomputes its active list on every bind and check, using
 * Condition.Option as a marker for the fallback binding.
 */
package cattura.utils.data_structures;

import cattura.utils.validators.Validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class Reference
{
    //   fixme  /////////////////////////////////////////////////////////////////////////////////////
    /*                                                                      iNTERFACE : Condition */
    //           /////////////////////////////////////////////////////////////////////////////////
    public interface Condition
    {
        // return true if condition passed (or is active)
        boolean check();

        // option condition
        Condition Option = new Condition()
        {
            // Condition.Option always fails; ConditionalTrigger.Default.bind recognises it by
            // identity as "no condition" and binds the implementation as the fallback instead of
            // evaluating it.
            @Override
            public final boolean check()
            {
                return false;
            }
        };
    }








    //   fixme  /////////////////////////////////////////////////////////////////////////////////////
    /*                                                                   iNTERFACE : Observer<DATA> */
    //           /////////////////////////////////////////////////////////////////////////////////
    public interface Observer<DATA>
    {
        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                   Method : compareAndSet() */
        //           /////////////////////////////////////////////////////////////////////////////////
        boolean compareAndSet(DATA expected, DATA update);


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                           Method : ifNotWithinThenSet() */
        //           /////////////////////////////////////////////////////////////////////////////////
        boolean ifNotWithinThenSet(DATA update, DATA... expected);


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                               Method : set(data, callback) */
        //           /////////////////////////////////////////////////////////////////////////////////
        Observer<DATA> set(DATA data, Callback callback);


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                       Method : set(data) */
        //           /////////////////////////////////////////////////////////////////////////////////
        DATA set(DATA data);


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                           Method : get() */
        //           /////////////////////////////////////////////////////////////////////////////////
        DATA get();










        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                     CLASS : Callback<DATA> */
        //           /////////////////////////////////////////////////////////////////////////////////
        interface Callback<DATA> {
            /**
             * Receives the new value first and the replaced value second, the order Default.set
             * passes them.
             */
            void onUpdate(DATA newValue, DATA oldValue);


            /**
             * No-op callback, installed by Observer.Default whenever no callback is supplied.
             */
            final class Option<DATA> implements Callback<DATA>
            {
                @Override
                public void onUpdate(DATA newValue, DATA oldValue) {}
            }
        }









        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                   CLASS : Default<DATA> */
        //           /////////////////////////////////////////////////////////////////////////////////
        public final class Default<DATA> implements Observer<DATA>
        {
            /**
             * Per-instance no-op callback; declared before _callback so it is already initialized
             * when _callback's initializer reads it.
             */
            private final Callback<DATA> OPTION = new Callback.Option<>();
            /**
             * getAndSet on this atomic lets set() store the new value and obtain the replaced one
             * in a single step, which is what the callback receives as oldValue.
             */
            private final AtomicReference<DATA> _ref;
            private Callback _callback = OPTION;


            public Default()
            {
                this(null);
            }


            public Default(DATA data)
            {
                this(data, null);
            }


            public Default(DATA data, Callback callback)
            {
                // A no-argument AtomicReference already holds null, so both branches start from
                // the given value.
                _ref = (data == null) ? new AtomicReference<DATA>() : new AtomicReference<>(data);
                // The callback goes through Validate.assureValid with OPTION as the alternative,
                // replacing the OPTION placed by the field initializer.
                _callback = Validate.assureValid(callback, OPTION);
            }


            @Override
            public boolean compareAndSet(DATA expected, DATA update)
            {
                // Matching uses isEqual (identity or equals); on success the write goes through
                // set(), so the callback fires, and on failure neither value nor callback is
                // touched.
                if (!this.isEqual(expected)) return false;

                this.set(update);
                return true;
            }


            @Override
            public boolean ifNotWithinThenSet(DATA update, DATA... expected)
            {
                // Inverse of compareAndSet: writes only when the held value matches none of the
                // candidates. Holding "a": expected ("b", "c") stores update and returns true;
                // expected ("a") returns false; no candidates at all always stores.
                if (this.isEqual(expected)) return false;

                this.set(update);
                return true;
            }


            @Override
            public Observer<DATA> set(DATA data, Callback callback)
            {
                // The value is written before the callback is swapped, so the previous callback is
                // the one notified of this change and the new one sees only later writes.
                this.set(data);
                _callback = Validate.assureValid(callback, OPTION);

                return this;
            }


            @Override
            public DATA set(DATA data)
            {
                // The callback runs on every call, including when data equals the held value; it
                // gets (new, replaced).
                _callback.onUpdate(data, _ref.getAndSet(data));

                return data;
            }


            @Override
            public DATA get()
            {
                return _ref.get();
            }










            /****************/
            /* Utils Method */
            /****************/
            // true if the held value matches any of the given values
            private boolean isEqual(DATA... expected)
            {
                // == covers the case where both are null; equals() is only called on a non-null
                // candidate. Holding null with candidate null matches via ==.
                for (DATA expectedValue : expected)
                {
                    if (_ref.get() == expectedValue || expectedValue != null && expectedValue.equals(_ref.get())) return true;
                }

                return false;
            }
        }






        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                    CLASS : Option<DATA> */
        //           /////////////////////////////////////////////////////////////////////////////////
        public final class Option<DATA> implements Observer<DATA>
        {
            /**
             * Every operation is inert: compare methods return false, set(data) returns null
             * rather than data, and get() always returns null.
             */
            @Override
            public boolean compareAndSet(DATA expected, DATA update) {return false;}


            @Override
            public boolean ifNotWithinThenSet(DATA update, DATA... expected) {return false;}


            @Override
            public Observer<DATA> set(DATA data, Callback callback) {return this;}


            @Override
            public DATA set(DATA data) {return null;}


            @Override
            public DATA get() {return null;}
        }
    }











    //   fixme  /////////////////////////////////////////////////////////////////////////////////////
    /*                                                                      INTERFACE : Delegate */

    /*
     *    Holds a reference guarded by a lock. update() only replaces it with a valid value that
     *    differs from the current one unless forced; clear() falls back to getOption().
     */
    public interface Delegate<IMPL>
    {
        boolean update(IMPL impl);
        boolean update(IMPL impl, boolean force);
        void clear();
        IMPL get();
        IMPL getOption();

        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                         CLASS : Default */
        //           /////////////////////////////////////////////////////////////////////////////////
        public abstract class Default<IMPL> implements Delegate<IMPL>
        {
            /**
             * Guards every read and write of _impl in this class.
             */
            private final Object LOCK = new Object();
            /**
             * getOption() runs during field initialization, before any constructor body; fields
             * initialize in declaration order, so _impl below starts as this value and clear()
             * restores it.
             */
            private final IMPL OPTION = this.getOption();
            private IMPL _impl = OPTION;


            /*****************/
            /* Constructor's */
            /*****************/
            public Default() {}
            /**
             * Goes through the unforced path, so an initial value that fails Validate or equals
             * OPTION leaves _impl at OPTION.
             */
            public Default(IMPL initImpl) {this.update(initImpl);}


            @Override
            public final boolean update(IMPL impl) {return this.update(impl, false);}


            @Override
            public final boolean update(IMPL impl, boolean force)
            {
                // The forced path skips both Validate and the equality check, so it can store null
                // or an equal value, and it always returns true.
                if (force)
                {
                    synchronized (LOCK) {_impl = impl;}
                    return true;
                }

                // Rejects invalid values before taking the lock.
                if (!Validate.isValid(impl)) return false;

                synchronized (LOCK)
                {
                    // Comparison and replacement happen under the same lock, so true means this
                    // call actually replaced a different value.
                    if (impl.equals(_impl)) return false;

                    _impl = impl;  // replace
                    return true;
                }
            }


            @Override
            public void clear()
            {
                // Forced so that OPTION is stored even when Validate would reject it or it equals
                // the current value.
                this.update(OPTION, true);
            }


            @Override
            public final IMPL get()
            {
                // Read under LOCK, the same lock update() writes under.
                synchronized (LOCK) {return _impl;}
            }
        }







        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                          CLASS : Option */
        //           /////////////////////////////////////////////////////////////////////////////////
        public abstract class Option<IMPL> implements Delegate<IMPL>
        {
            /**
             * Captures getOption() once; updates and clear() are ignored, so get() always returns
             * this captured value.
             */
            private final IMPL OPTION = this.getOption();

            @Override
            public final boolean update(IMPL impl) {return false;}

            @Override
            public final boolean update(IMPL impl, boolean force) {return false;}

            @Override
            public final void clear() {}

            @Override
            public IMPL get() {return this.OPTION;}
        }
    }










    //   fixme  /////////////////////////////////////////////////////////////////////////////////////
    /*                                                                 INTERFACE : Exchange<DATA> */
    //           /////////////////////////////////////////////////////////////////////////////////
    @Deprecated
    public interface Exchange<DATA>
    {
        boolean exchange(DATA update);
        DATA getPrevious();
        DATA getCurrent();


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                          CLASS : Option */
        //           /////////////////////////////////////////////////////////////////////////////////
        class Option<DATA> implements Exchange<DATA>
        {
            /**
             * Inert variant: exchange always refuses, and both getters return null.
             */
            @Override
            public final boolean exchange(DATA update) {return false;}

            @Override
            public final DATA getPrevious() {return null;}

            @Override
            public final DATA getCurrent() {return null;}
        }


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                         CLASS : Default */
        //           /////////////////////////////////////////////////////////////////////////////////
        class Default<DATA> implements Exchange<DATA>
        {
            private final AtomicReference<DATA> _previousRef = new AtomicReference<>();
            private final AtomicReference<DATA> _currentRef = new AtomicReference<>();


            @Override
            public final boolean exchange(DATA update)
            {
                // Null updates are refused, so once set, current is never null again.
                if (update == null) return false;
                // The first accepted update only fills current; previous stays null.
                if (_currentRef.compareAndSet(null, update)) return true;

                // Later updates move the old current into previous. exchange(a), exchange(b),
                // exchange(c) leaves previous b and current c.
                _previousRef.set(_currentRef.getAndSet(update));
                return true;
            }


            @Override
            public final DATA getPrevious() {return _previousRef.get();}


            @Override
            public final DATA getCurrent() {return _currentRef.get();}
        }


        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                                  INTERFACE : Listener */
        //           /////////////////////////////////////////////////////////////////////////////////
        interface Listener<DATA>
        {
            /**
             * Argument order is old then new, the reverse of Observer.Callback.onUpdate.
             */
            void onExchange(DATA oldValue, DATA newValue);

            class Option<DATA> implements Listener<DATA>
            {
                @Override
                public final void onExchange(DATA oldValue, DATA newValue) {}
            }
        }
    }










    //   fixme  /////////////////////////////////////////////////////////////////////////////////////
    /*                                                                       INTERFACE : Group */

    /*
     * Binds implementations to conditions. check() collects every implementation whose
     * conditions all pass and falls back to the implementation bound without conditions
     * when none do.
     */
    public interface Group
    {
        //   fixme  /////////////////////////////////////////////////////////////////////////////////
        /*                                                             Trigger<IMPLEMENTATION>  */
        //           /////////////////////////////////////////////////////////////////////////////////
        public interface ConditionalTrigger<IMPL>
        {
            boolean bind(IMPL implementation, Condition... conditions);
            List<IMPL> check();
            void clear();
            IMPL getActive();
            List<IMPL> getActives();
            Set<IMPL> getListing();


            //   fixme  /////////////////////////////////////////////////////////////////////////////////
            /*                                                CLASS : Default<IMPLEMENTATION>  */
            //           /////////////////////////////////////////////////////////////////////////////////
            public final class Default<IMPL> implements ConditionalTrigger<IMPL>
            {
                /**
                 * Keyed by implementation, so binding the same implementation again replaces its
                 * condition list. HashMap iteration order decides the order of _actives, not
                 * binding order.
                 */
                private final Map<IMPL, List<Condition>> _implMap = Maps.newHashMap();
                private final List<IMPL> _actives = Lists.newArrayList();
                /**
                 * Fallback implementation, added by check() only when no conditional entry passes.
                 */
                private IMPL _option;


                public Default() {}


                @Override
                public boolean bind(IMPL impl, Condition... conditions)
                {
                    // invalid argument
                    if (impl  == null) return false;


                    //  no conditions
                    if(conditions == null || conditions.length == 0 || conditions.length == 1 && conditions[0] == Condition.Option)
                    {
                        // Null, empty, or a sole Condition.Option makes impl the fallback,
                        // replacing any earlier one; it is not put in _implMap, so getListing
                        // omits it, and check() is not rerun on this path.
                        _option = impl;
                        return true;
                    }


                    // add conditions
                    List<Condition> conditionList = Arrays.asList(conditions);
                    if(conditionList.isEmpty()) return false;


                    //  update map
                    _implMap.put(impl,conditionList);
                    // Recomputes the active list at once so getActives reflects the new binding.
                    this.check();
                    return true;
                }


                @Override
                public List<IMPL> check()
                {
                    // Reuses the same list instance that getActives returns, so a list obtained
                    // earlier changes with each check.
                    _actives.clear();
                    for (Map.Entry<IMPL, List<Condition>> entry : _implMap.entrySet())
                    {
                        boolean valid = true;
                        for (Condition condition : entry.getValue())
                        {
                            // Stops at the first failing condition; an implementation is active
                            // only if every one of its conditions passes.
                            if (!condition.check())
                            {
                                valid = false;  // no dice
                                break;
                            }
                        }

                        if (valid) _actives.add(entry.getKey());
                    }

                    // default impl
                    if (_actives.isEmpty() && _option != null)
                    {
                        // With A bound to a failing condition and B bound as fallback, the result
                        // is [B]; once A's condition passes, the result is [A] alone.
                        _actives.add(_option);
                    }
                    return _actives;
                }


                @Override
                public void clear()
                {
                    // The fallback _option stays bound, so a following check() can still return
                    // it.
                    _implMap.clear();
                    _actives.clear();
                }


                @Override
                public IMPL getActive()
                {
                    // Requires at least one active entry; on an empty list get(0) throws
                    // IndexOutOfBoundsException.
                    return _actives.get(0);
                }


                @Override
                public List<IMPL> getActives() {return _actives;}


                /**
                 * Returns the map's key-set view, which changes with later bind and clear calls.
                 */
                @Override
                public Set<IMPL> getListing() {return _implMap.keySet();}
            }







            //   fixme  /////////////////////////////////////////////////////////////////////////////////
            /*                                                CLASS : Option<IMPLEMENTATION>  */
            //           /////////////////////////////////////////////////////////////////////////////////
            public final class Option<IMPL> implements ConditionalTrigger<IMPL>
            {
                /**
                 * Inert variant: binds nothing, and each getter returns a new empty collection or
                 * null.
                 */
                @Override
                public boolean bind(IMPL implementation, Condition... conditions) {return false;}

                @Override
                public List<IMPL> check() {return Lists.newArrayList();}

                @Override
                public void clear() {}

                @Override
                public IMPL getActive() {return null;}

                @Override
                public List<IMPL> getActives() {return Lists.newArrayList();}

                @Override
                public Set<IMPL> getListing() {return Sets.newHashSet();}
            }
        }
    }







    /* Disallow instantiation */
    private Reference() {}
}
