/*
 * Maps enum keys to values and keeps one key selected, with three implementations. Option ignores
 * every change and reports nothing, and Default stores the map and the current selection. Delegate
 * forwards each call to a swappable inner Pointer, starting from an Option. The first key
 * registered into an empty Default becomes current automatically; after that, the selection moves
 * only through update().
 */
package cattura.utils.data_structures;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps enum keys to values and tracks the currently selected key and value.
 */
@Deprecated public interface Pointer<TYPE extends java.lang.Enum<TYPE>, POINTER> {
    public POINTER update(TYPE key);

    public POINTER register(TYPE key, POINTER value);

    public POINTER unregister(TYPE key);

    public void clear();
    public TYPE getType();
    public POINTER getPointer();

    public Set<TYPE> getTypes();
    public List<POINTER> getPointers();

    static public final class Option<TYPE extends java.lang.Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
        /**
         * Each Option instance owns these empty collections and returns them directly from
         * getTypes() and getPointers().
         */
        private final HashSet<TYPE> EMPTY_TYPE_LIST = Sets.newHashSet();
        private final ArrayList<POINTER> EMPTY_POINTER_LIST = Lists.newArrayList();

        @Override
        public POINTER update(TYPE key)                  { return null; }

        @Override
        public POINTER register(TYPE key, POINTER value) { return null; }

        @Override
        public POINTER unregister(TYPE key)              { return null; }

        @Override
        public void clear()                              { }

        @Override
        public TYPE getType()                            { return null; }
        
        @Override
        public POINTER getPointer()                      { return null; }

        @Override
        public Set<TYPE> getTypes()                       { return EMPTY_TYPE_LIST; }

        @Override
        public List<POINTER> getPointers()               { return EMPTY_POINTER_LIST; }
    }

    static public final class Default<TYPE extends java.lang.Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
        private HashMap<TYPE, POINTER> _pointers = Maps.newHashMap();
        private TYPE _currentType;
        private POINTER _currentPointer;

        public Default() {
        }

        public Default(TYPE key, POINTER value) {
            // Registering into the empty map already selects the key, so the update() call that
            // follows returns early.
            register(key, value);
            update(key);
        }

        @Override
        public final POINTER update(TYPE key) {
            // Returns the unchanged current value when the key is already current or not
            // registered; e.g. with A->x current and B->y registered, update(C) returns x, and
            // update(B) switches to B and returns y.
            if ((_currentType == key) || !_pointers.containsKey(key)) {
                return _currentPointer;
            }
            _currentType = key;
            _currentPointer = _pointers.get(key);
            return _currentPointer;
        }

        @Override
        public final POINTER register(TYPE key, POINTER value) {
            // Re-registering the current key replaces both its map entry and _currentPointer,
            // since update() returns early for the same key.
            _pointers.put(key, value);
            if (key == _currentType) {
                _currentPointer = value;
            }

            // Auto-selects only when this put left the map with one entry: register(A,x) on an
            // empty map makes A current, while a following register(B,y) leaves A current.
            if (_pointers.size() == 1) {
                update(key);
            }
            return value;
        }

        @Override
        public final POINTER unregister(TYPE key) {
            // Removes only the map entry; if the key is current, getType() and getPointer() keep
            // returning it until update() selects another key or clear() runs.
            return _pointers.remove(key);
        }

        @Override
        public final void clear() {
            _pointers.clear();
            _currentType = null;
            _currentPointer = null;
            // The emptied map is kept, so the object can be reused after this.
        }

        @Override
        public final TYPE getType() {
            return _currentType;
        }
        
        @Override
        public final POINTER getPointer() {
            return _currentPointer;
        }

        @Override
        public final Set<TYPE> getTypes() {
            // Returns the map's live key set, so it reflects later register() and unregister()
            // calls.
            return _pointers.keySet();
        }

        @Override
        public final List<POINTER> getPointers() {
            // Returns a fresh copy of the values, in HashMap order rather than registration order.
            return Lists.newArrayList(_pointers.values());
        }
    }

    static public class Delegate<TYPE extends java.lang.Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
        /**
         * Starts as a do-nothing Option, so calls before update(pointer) return null or empty
         * collections.
         */
        private Pointer<TYPE, POINTER> _delegate = new Pointer.Option<>();

        public Delegate() {
        }

        public Delegate(Pointer<TYPE, POINTER> pointer) {
            this.update(pointer);
        }

        public Delegate(Pointer<TYPE, POINTER> pointer, TYPE key, POINTER value) {
            this(pointer);
            // register() goes to the delegate just set; if the given pointer was null, it goes to
            // the initial Option and is ignored.
            this.register(key, value);
        }

        /**
         * Ignores null and an equal delegate; otherwise it swaps the delegate, and the old one's
         * registrations and selection are not carried over.
         */
        public final void update(Pointer<TYPE, POINTER> pointer) {
            if (pointer == null) {
                return;
            }
            if (_delegate.equals(pointer)) {
                return;
            }
            _delegate = pointer;
        }

        @Override
        public final POINTER update(TYPE key) {
            return _delegate.update(key);
        }

        @Override
        public final POINTER register(TYPE key, POINTER value) {
            return _delegate.register(key, value);
        }

        @Override
        public final POINTER unregister(TYPE key) {
            return _delegate.unregister(key);
        }

        @Override
        public final void clear() {
            _delegate.clear();
        }

        @Override
        public TYPE getType() {
            return _delegate.getType();
        }

        @Override
        public POINTER getPointer() {
            return _delegate.getPointer();
        }

        @Override
        public final Set<TYPE> getTypes() {
            return _delegate.getTypes();
        }

        @Override
        public final List<POINTER> getPointers() {
            return _delegate.getPointers();
        }
    }
}
