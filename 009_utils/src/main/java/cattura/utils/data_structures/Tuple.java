/*
 * Small value holders: Partial and Maybe carry a tri-state result with a message, Maybe also holds
 * a value, plus immutable two-, three- and four-element tuples and a mutable IF holder that
 * chooses values via Validate. Partial and Maybe derive their state from boolean checks, merge
 * messages with " and ", and join several results by mutating and returning the first one.
 */
package cattura.utils.data_structures;

import cattura.utils.validators.Validate;

import com.google.common.base.Joiner;

@Deprecated
public class Tuple
{
    public static class Partial
    {
        public enum TYPE
        {
            TRUE,
            FALSE,
            PARTIALLY,
            UNKNOWN;






            /**
             * Wraps this constant in a new Partial with an empty message.
             */
            public Partial asPartial() {return new Partial(this);}

            public Partial asPartial(String message) {return new Partial(this, message);}


            public boolean isAtLeastPartiallyValid()
            {
                // TRUE and PARTIALLY count as at least partly valid; FALSE and UNKNOWN do not.
                return this == TRUE || this == PARTIALLY;
            }
        }







        /**
         * Defaults give UNKNOWN with an empty message; the setters keep both fields non-null.
         */
        private TYPE _type = TYPE.UNKNOWN;
        private String _message = "";







        public Partial() {}


        public Partial(TYPE type)
        {
            this.setType(type);
        }


        public Partial(String message)
        {
            this.setMessage(message);
        }


        public Partial(TYPE type, String message)
        {
            this.setType(type);
            this.setMessage(message);
        }






        public final TYPE getType()
        {
            return _type;
        }


        public final void setType(TYPE type)
        {
            // A null type is stored as UNKNOWN.
            _type = type == null ? TYPE.UNKNOWN : type;
        }


        public final String getMessage()
        {
            return _message;
        }


        public final void setMessage(String message)
        {
            // A null message is stored as an empty string.
            _message = message == null ? "" : message;
        }


        public final void appendMessage(String message)
        {
            // Messages that fail Validate are ignored. Appending "b" to "a" gives "a and b";
            // appending "b" to an empty message gives " and b".
            if (!Validate.isValid(message)) return;

            _message = Joiner.on(" and ").join(_message, message);
        }


        public final void updateTypeFromConditions(boolean... conditions)
        {
            if (!Validate.isValid(conditions)) return;
            boolean foundTrue = false;
            boolean foundFalse = false;

            for (boolean condition : conditions)
            {
                if (condition) foundTrue = true;
                else foundFalse = true;
            }

            // No true gives FALSE; all true gives TRUE; any mix gives PARTIALLY. (true, false)
            // becomes PARTIALLY, (false, false) becomes FALSE. When Validate rejects the array,
            // the type is unchanged.
            this.setType(!foundTrue ? TYPE.FALSE : foundFalse ? TYPE.PARTIALLY : TYPE.TRUE);
        }






        public static Partial join(TYPE type, Partial... partials)
        {
            // The result is the same object join(partials) returns, with its type then overridden.
            Partial p = join(partials);
            p.setType(type);

            return p;
        }


        public static Partial join(Partial... partials)
        {
            Partial retVal = null;

            for (Partial partial : partials)
            {
                // The first element becomes the result object itself and is mutated by appending
                // each later element's message.
                if (retVal == null) retVal = partial;
                else retVal.appendMessage(partial.getMessage());
            }

            // With no elements, a fresh UNKNOWN result with an empty message is returned.
            return retVal == null ? TYPE.UNKNOWN.asPartial() : retVal;
        }
    }








    /**
     * Same scheme as Partial with MAYBE as the mixed state, plus a value that join and the type
     * logic never touch.
     */
    public static class Maybe<V>
    {
        public enum TYPE
        {
            TRUE,
            FALSE,
            MAYBE,
            UNKNOWN;





            /**
             * Builds a raw Maybe, so the value type is unchecked.
             */
            public Maybe asMaybe() {return new Maybe(this);}

            public Maybe asMaybe(String message) {return new Maybe(this, message);}


            public boolean isAtLeastPartiallyValid()
            {
                return this == TRUE || this == MAYBE;
            }
        }







        private TYPE _type = TYPE.UNKNOWN;
        private String _message = "";
        private V _val;







        public Maybe() {}


        public Maybe(TYPE type)
        {
            this.setType(type);
        }


        public Maybe(String message)
        {
            this.setMessage(message);
        }


        public Maybe(TYPE type, String message)
        {
            this.setType(type);
            this.setMessage(message);
        }






        public final TYPE getType()
        {
            return _type;
        }


        public final void setType(TYPE type)
        {
            _type = type == null ? TYPE.UNKNOWN : type;
        }


        public final V getVal()
        {
            return _val;
        }


        public final void setVal(V val)
        {
            _val = val;
        }


        public final String getMessage()
        {
            return _message;
        }


        public final void setMessage(String message)
        {
            _message = message == null ? "" : message;
        }


        public final void appendMessage(String message)
        {
            if (!Validate.isValid(message)) return;

            _message = Joiner.on(" and ").join(_message, message);
        }


        public final void updateTypeFromConditions(boolean... conditions)
        {
            if (!Validate.isValid(conditions)) return;

            boolean foundTrue = false;
            boolean foundFalse = false;

            for (boolean condition : conditions)
            {
                if (condition) foundTrue = true;
                else foundFalse = true;
            }

            // Same mapping as Partial: mixed gives MAYBE, all true gives TRUE, none true gives
            // FALSE.
            this.setType(foundTrue ? foundFalse ? TYPE.MAYBE : TYPE.TRUE : TYPE.FALSE);
        }






        public static Maybe join(TYPE type, Maybe... conditions)
        {
            Maybe p = join(conditions);
            // The type override is applied to the first joined Maybe itself, which keeps its own
            // value.
            p.setType(type);

            return p;
        }


        public static Maybe join(Maybe... conditions)
        {
            Maybe retVal = null;

            for (Maybe partial : conditions)
            {
                // The first element is returned mutated and keeps its value; later elements
                // contribute only their messages.
                if (retVal == null) retVal = partial;
                else retVal.appendMessage(partial.getMessage());
            }

            return retVal == null ? TYPE.UNKNOWN.asMaybe() : retVal;
        }
    }












    /// CLASS: TwoTuple<T,R>  /////////////////////////////////////////////////////////////////////
    public static final class TwoTuple<T,R>
    {
        /**
         * Immutable pair; values are stored as given, with no null checks.
         */
        private final T _t;
        private final R _r;

        /**
         * Factory that infers both type parameters from its arguments.
         */
        public static <Q,P> TwoTuple<Q, P> make(Q t, P r)
        {
            return new TwoTuple<>(t, r);
        }
        public TwoTuple(T t, R r) { _t = t; _r = r; }
        public T first(){ return _t; }
        public R second(){ return _r; }
    }











    /// CLASS: ThreeTuple<T,R,Q>  /////////////////////////////////////////////////////////////////
    public static final class ThreeTuple<T,R,Q>
    {
        private final T _t;
        private final R _r;
        private final Q _q;

        /**
         * Factory that infers all three type parameters.
         */
        public static <T,R,Q> ThreeTuple<T,R,Q> make(T t, R r, Q q)
        {
            return new ThreeTuple<>(t, r, q);
        }
        public ThreeTuple(T t, R r, Q q) { _t = t; _r = r; _q = q; }
        public T first(){ return _t; }
        public R second(){ return _r; }
        public Q third() {return _q;}
    }



    /// CLASS: FourTuple<T,R,Q,S>  ////////////////////////////////////////////////////////////////
    public static final class FourTuple<T,R,Q,S>
    {
        private final T _t;
        private final R _r;
        private final Q _q;
        private final S _s;

        /**
         * Factory that infers all four type parameters.
         */
        public static <T,R,Q,S> FourTuple<T,R,Q,S> make(T t, R r, Q q, S s)
        {
            return new FourTuple<>(t, r, q, s);
        }
        public FourTuple(T t, R r, Q q, S s) { _t = t; _r = r; _q = q; _s = s;}
        public T first(){ return _t; }
        public R second(){ return _r; }
        public Q third() {return _q;}
        public S fourth() {return _s;}
    }





    /**
     * Mutable single-value holder; set and both or methods return this so calls can be chained.
     */
    public static final class IF<V>
    {
        private V _val;






        public static <T> IF<T> make(T t)
        {
            return new IF<>(t);
        }

        public IF() {}
        public IF(V v) {this.set(v);}

        public V get() {return _val;}
        public IF set(V v)
        {
            _val = v;
            return this;
        }

        /**
         * Validity is delegated entirely to Validate.isValid.
         */
        public boolean isValid() {return Validate.isValid(_val);}

        // keeps the first valid value
        public IF or(V... v)
        {
            // The held value is kept when it is already valid. When no argument passes
            // Validate, the held value is unchanged.
            if (isValid()) return this;
            for (V val : v)
            {
                // Takes the first argument that passes Validate and stops, so later valid
                // arguments are ignored.
                if (Validate.isValid(val)) { _val = val; break; }
            }
            return this;
        }

        /**
         * Unlike or(V...), this overwrites even a valid held value, and v itself is never passed
         * to Validate; only the conditions array as a whole is.
         */
        public IF or(V v, boolean force, boolean... conditions)
        {
            // v is stored without checking when force is true or Validate accepts the conditions array.
            // Otherwise the held value is kept.
            if (force || Validate.isValid(conditions))
                _val = v;

            return this;
        }
    }
}
