package cattura.utils.reflection;

import cattura.utils.data_structures.Either;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A small wrapper around the core reflection module that does most of what you would need i.e.
 * instantiate objects from a String, get and set data from any field and call any method
 * regardless of public/private/protected scope.
 */
public class ReflectWrapper
{
    private final Object _subject;
    private final Class  _class;

    /**
     * Allow wrapping super class when looking for fields & methods
     */
    private boolean _searchSuper = false;

    /**
     * Wrap subject for reflection
     *
     * @param subject
     */
    private ReflectWrapper(final Object subject)
    {
        // A null subject fails here with a NullPointerException; wrap static-only access with
        // forClass instead.
        this(subject, subject.getClass());
    }

    /**
     * Alternative for static object
     *
     * @param subject
     * @param clazz
     */
    private ReflectWrapper(final Object subject, final Class clazz)
    {
        _subject = subject;
        _class = clazz;
    }

    /**
     * Configure whether or not to descend hierarchy when searching for a field or method
     *
     * @param searchSuper
     * @return Create a new reflect wrapper
     */
    public ReflectWrapper searchSuper(final boolean searchSuper)
    {
        // Returns a new wrapper and leaves this one unchanged, so a shared wrapper can't be
        // switched to hierarchy search by another caller.
        ReflectWrapper wrapper = new ReflectWrapper(_subject, _class);
        wrapper._searchSuper = searchSuper;
        return wrapper;
    }

    /**
     * Get a field from a static or virtual class or subject
     *
     * @param key
     * @return The object from its containing class or subject
     */
    public Object get(String key)
    {
        // With searchSuper on, an unknown key makes field(key) return null, so this throws
        // NullPointerException rather than IllegalArgumentException.
        return field(key).get();
    }

    /**
     * Set a field on a virtual or static class
     *
     * @param key
     * @param value
     */
    public ReflectWrapper set(String key, Object value)
    {
        field(key).set(value);
        return this;
    }

    /**
     * Set the given value on every field annotated with the given annotation.
     *
     * @param injectedValue
     * @return this wrapper
     */
    public ReflectWrapper inject(Class<? extends Annotation> annotation, Object injectedValue)
    {
        // annotatedWith yields a Predicate<Member>, which fits Predicate<? super Field> because
        // Field extends Member.
        return inject(Predicates.annotatedWith(annotation), injectedValue);
    }

    /**
     * Reflectively set the value of every field matching the predicate.
     * <p>
     * Be careful when using this on final fields.
     */
    public ReflectWrapper inject(Predicate<? super Field> predicate, final Object value)
    {
        // On a final instance field, setAccessible(true) allows the write; on a static final field
        // Field.set fails and the IllegalAccessException comes back wrapped in a RuntimeException.
        for (Field field : fields(predicate).values())
        {
            field.set(value);
        }
        return this;
    }

    /**
     * @param predicate
     * @return The set of fields matching the predicate and supplied wrapper context
     */
    public Map<String, Field> fields(final Predicate<? super Field> predicate)
    {
        // Maps.filterValues returns a live view, so the predicate runs again on each lookup or
        // iteration instead of once here.
        return Maps.filterValues(fields(), (Field field) -> predicate.test(field));
    }

    /**
     * @return A map of all declared fields in class, and its superclasses if enabled
     */
    public Map<String, Field> fields()
    {
        // Insertion order is this class first, then each superclass upwards. Superclass fields are
        // added only if the name is absent, so the nearest declaring class wins, e.g. B extends A,
        // both declare x: the map holds B's x.
        Map<String, Field> map = Maps.newLinkedHashMap();

        for (java.lang.reflect.Field f : _class.getDeclaredFields())
        {
            map.put(f.getName(), new Field(f));
        }

        if (_searchSuper)
        {
            Class superClass = _class.getSuperclass();

            while (superClass != null)
            {
                for (java.lang.reflect.Field f : superClass.getDeclaredFields())
                {
                    map.putIfAbsent(f.getName(), new Field(f));
                }

                superClass = superClass.getSuperclass();
            }
        }

        // The copy is unmodifiable.
        return ImmutableMap.copyOf(map);
    }

    /**
     * @param predicate
     * @return Methods matching the predicate
     */
    public Map<String, Method> methods(final Predicate<? super Method> predicate)
    {
        return Maps.filterValues(methods(), (Method m) -> predicate.test(m));
    }

    /**
     * @return A map of all declared methods in class, and its superclasses if enabled
     */
    public Map<String, Method> methods()
    {
        Map<String, Method> map = Maps.newLinkedHashMap();

        // Keyed by name only, so overloads collapse to one entry, and getDeclaredMethods gives no
        // fixed order to say which. With searchSuper, superclass methods (toString, equals, ...)
        // are added only when no same-named one is declared lower down.
        for (java.lang.reflect.Method m : _class.getDeclaredMethods())
        {
            map.put(m.getName(), new Method(m));
        }

        if (_searchSuper)
        {
            Class superClass = _class.getSuperclass();

            while (superClass != null)
            {
                for (java.lang.reflect.Method m : superClass.getDeclaredMethods())
                {
                    map.putIfAbsent(m.getName(), new Method(m));
                }

                superClass = superClass.getSuperclass();
            }
        }

        return ImmutableMap.copyOf(map);
    }

    /**
     * @param method String eg. "doSomething", overloaded methods not supported
     * @return method with given name
     */
    public Method method(final String method)
    {
        try
        {
            // Either way any arity is found by name. Without searchSuper an unknown name gives
            // IllegalArgumentException; with it, null.
            return _searchSuper ? methods().get(method) : new Method(Arrays.stream(_class.getDeclaredMethods())
                    .filter((java.lang.reflect.Method m) -> m.getName().equals(method)).findFirst()
                    .orElseThrow(() -> new NoSuchMethodException(method)));
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (SecurityException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param field String
     * @return declared field in wrapped class
     */
    public Field field(String field)
    {
        try
        {
            // Unknown names give null when searchSuper is on, and IllegalArgumentException
            // otherwise.
            return _searchSuper ? fields().get(field) : new Field(_class.getDeclaredField(field));
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (SecurityException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return All annotations assoc. with this type
     */
    public Set<Annotation> annotations()
    {
        // A set removes equal annotations, but two of the same type with different values on class
        // and superclass are both kept.
        Set<Annotation> annotations = Sets.newHashSet(_class.getAnnotations());
        if (_searchSuper)
        {
            Class superClass = _class.getSuperclass();
            while (superClass != null)
            {
                annotations.addAll(Arrays.asList(superClass.getAnnotations()));
                superClass = superClass.getSuperclass();
            }
        }
        return ImmutableSet.copyOf(annotations);
    }

    /**
     * @param annotation
     * @return The annotation of the given type assoc. with this type, if present
     */
    public <T extends Annotation> Optional<T> annotation(Class<T> annotation)
    {
        Optional<Annotation> annotationOptional =
                _class.isAnnotationPresent(annotation) ? Optional.ofNullable(_class.getAnnotation(annotation)) : Optional.empty();

        // Superclasses are searched only when this class lacks the annotation and searchSuper is
        // on; the first superclass that has it wins.
        if (annotationOptional.isPresent() || !_searchSuper)
        {
            return (Optional<T>) annotationOptional;
        }
        else if (_searchSuper)
        {
            Class superClass = _class.getSuperclass();
            while (superClass != null)
            {
                if (superClass.isAnnotationPresent(annotation))
                {
                    return Optional.ofNullable((T) superClass.getAnnotation(annotation));
                }
                superClass = superClass.getSuperclass();
            }
        }

        return Optional.empty();
    }

    /**
     * @param args constructor arguments
     * @return instance created by the first public constructor accepting the arguments
     */
    public <T> Either<T> spawn(final Object... args)
    {
        try
        {
            // No arguments goes through the nullary constructor, which must be accessible; any
            // failure, including what the constructor throws, ends up in the returned Either.
            if (args.length == 0)
            {
                return Either.make((T) _class.newInstance());
            }
            else
            {
                // Only public constructors, tried in the unspecified order getConstructors
                // returns. The first one accepting the arguments wins; a mismatch throws
                // IllegalArgumentException, which is skipped.
                Constructor[] constructors = _class.getConstructors();
                for (Constructor constructor : constructors)
                {
                    try
                    {
                        return Either.make((T) constructor.newInstance(args));
                    }
                    catch (InvocationTargetException ite)
                    {
                        // The constructor itself threw, so the search stops; the outer catch
                        // returns this wrapped exception as the Either failure.
                        throw new RuntimeException(ite);
                    }
                    catch (Exception ignored)
                    {
                        // Pass
                    }
                }
            }
            // Reached when no public constructor accepted the arguments.
            return Either.make(new RuntimeException("No valid constructor found for " + _class + " with given arguments"));
        }
        catch (Exception exception)
        {
            return Either.make(exception);
        }
    }

    /**
     * @param context
     * @return a reflective context wrapping the given instance
     */
    public static ReflectWrapper forInstance(final Object context)
    {
        return new ReflectWrapper(context);
    }

    /**
     * Provide only a raw class when requiring static context wrapping
     *
     * @param clazz
     * @return reflective context for provided raw class
     */
    public static ReflectWrapper forClass(final Class clazz)
    {
        // The null subject means only static members work; Field.get/set or Method.invoke on an
        // instance member throws NullPointerException.
        return new ReflectWrapper(null, clazz);
    }

    /**
     * @param className
     * @return static context from class allowing only static field/method data access
     */
    public static Either<ReflectWrapper> forClass(final String className)
    {
        try
        {
            // Class.forName initializes the class, so its static initializers run here.
            return Either.make(forClass(Class.forName(className)));
        }
        catch (ClassNotFoundException cnfe)
        {
            return Either.make(cnfe);
        }
    }

    /**
     * The stored reflection type. This is used for static access
     *
     * @return this.subject.getClass() | context Object wrapped class
     */
    public Class type()
    {
        return _class;
    }

    /**
     * @return Underlying reflect object
     */
    public Object unwrap()
    {
        return _subject;
    }

    /**
     * Predicates for use in when filtering fields and methods
     */
    public static class Predicates
    {
        /**
         * Matches members carrying any of the given annotations
         *
         * @param annotations
         */
        public static Predicate<Member> annotatedWith(final Class<? extends Annotation>... annotations)
        {
            return new Predicate<Member>()
            {
                /**
                 * Possible member annotation classes to match on.
                 */
                final private Set<Class<? extends Annotation>> _annotations = Sets.newHashSet(annotations);

                /**
                 * @param member field or method
                 * @return truth
                 */
                @Override
                public boolean test(final Member member)
                {
                    for (Class<? extends Annotation> clazz : _annotations)
                    {
                        // Only annotations present on the member itself count; class-level
                        // annotations don't.
                        if (member.annotation(clazz).isPresent())
                        {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }

        /**
         * @return Matched members with modifiers static and final
         */
        public static Predicate<Field> isConstant()
        {
            return (Field f) -> f.isFinal() && f.isStatic();
        }
    }

    /**
     * A wrapped method. Allows invocation and method attributes wrapped for safe handling
     */
    public class Method extends Member
    {
        /**
         * Inner class: invoke runs against the enclosing wrapper's subject, not whichever wrapper
         * the Method is later used with.
         */
        final java.lang.reflect.Method _method;

        /**
         * Wraps java lang reflect method
         *
         * @param method
         */
        Method(final java.lang.reflect.Method method)
        {
            super(method);
            _method = method;
        }

        /**
         * @param arguments
         * @return an invocation result from calling wrapped method on class with arguments arguments
         */
        public Object invoke(final Object... arguments)
        {
            try
            {
                // The finally block always resets accessibility to false, even when invoke fails.
                _method.setAccessible(true);
                return _method.invoke(_subject, arguments);
            }
            catch (IllegalAccessException iae)
            {
                throw new RuntimeException(iae);
            }
            catch (IllegalArgumentException iar)
            {
                // Wrong argument count or types, or a receiver of the wrong class, surface
                // unchanged as IllegalArgumentException.
                throw iar;
            }
            catch (InvocationTargetException ite)
            {
                // The target's own exception becomes the cause of the RuntimeException; the
                // InvocationTargetException layer is dropped.
                throw new RuntimeException(ite.getCause());
            }
            finally
            {
                _method.setAccessible(false);
            }
        }

        /**
         * @return the underlying reflect method
         */
        @Override
        public java.lang.reflect.Method unwrap()
        {
            return _method;
        }

        /**
         * @return Return type of the wrapped method
         */
        @Override
        public Class type()
        {
            return _method.getReturnType();
        }
    }

    /**
     * A wrapped field with convenience getter and setter
     */
    public class Field extends Member
    {
        /**
         * Inner class: get and set act on the enclosing wrapper's subject.
         */
        Field(java.lang.reflect.Field field)
        {
            super(field);
            _field = field;
        }

        /**
         * @param value
         */
        public void set(final Object value)
        {
            try
            {
                _field.setAccessible(true);
                _field.set(_subject, value);
            }
            catch (IllegalArgumentException e)
            {
                // Thrown when the value doesn't fit the field type or the subject isn't an
                // instance of the declaring class.
                throw e;
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                _field.setAccessible(false);
            }
        }

        /**
         * @return Objects value represented by this field.
         */
        public <T> T get()
        {
            try
            {
                _field.setAccessible(true);
                // Unchecked cast: a type mismatch shows up as ClassCastException at the caller's
                // assignment. Primitives come back boxed.
                return (T) _field.get(_subject);
            }
            catch (IllegalArgumentException e)
            {
                throw e;
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                _field.setAccessible(false);
            }
        }

        private java.lang.reflect.Field _field;

        /**
         * @return Java.Lang field
         */
        @Override
        public java.lang.reflect.Field unwrap()
        {
            return _field;
        }

        /**
         * @return Declared type of the wrapped field
         */
        @Override
        public Class type()
        {
            return _field.getType();
        }
    }

    /**
     * Wraps classes members
     */
    public abstract class Member
    {
        protected Member(final java.lang.reflect.Member member)
        {
            _member = member;
        }

        private java.lang.reflect.Member _member;

        /**
         * @return Return type of a method or declared type of a field
         */
        abstract public Class type();

        /**
         * @return Underlying member
         */
        public java.lang.reflect.Member unwrap()
        {
            return _member;
        }

        /**
         * @return The name of the member
         */
        public String name()
        {
            return _member.getName();
        }

        /**
         * @return All annotations assoc. with this member, if any
         */
        public Set<Annotation> annotations()
        {
            // Fields and methods are AnnotatedElements, so the empty set is only for other member
            // kinds. Otherwise the result is a fresh, modifiable set.
            return _member instanceof AnnotatedElement ?
                    Sets.newHashSet(((AnnotatedElement) _member).getAnnotations()) :
                    Collections.EMPTY_SET;
        }

        /**
         * @param annotation
         * @return The annotation of the given type on this member, if any. NOTE: This is only
         * available for Member that implement AnnotatedElement
         */
        public <T extends Annotation> Optional<T> annotation(Class<T> annotation)
        {
            return _member instanceof AnnotatedElement ?
                    Optional.ofNullable(((AnnotatedElement) _member).getAnnotation(annotation)) : Optional.empty();
        }

        /**
         * @return whether the member is public
         */
        public boolean isPublic()
        {
            return Modifier.isPublic(_member.getModifiers());
        }

        /**
         * @return whether the member is abstract
         */
        public boolean isAbstract()
        {
            return Modifier.isAbstract(_member.getModifiers());
        }

        /**
         * @return whether the member is final
         */
        public boolean isFinal()
        {
            return Modifier.isFinal(_member.getModifiers());
        }

        /**
         * @return whether the member is static
         */
        public boolean isStatic()
        {
            return Modifier.isStatic(_member.getModifiers());
        }

        /**
         * @return whether the member is protected
         */
        public boolean isProtected()
        {
            return Modifier.isProtected(_member.getModifiers());
        }

        /**
         * @return Only accessible within the declaring class
         */
        public boolean isPrivate()
        {
            return Modifier.isPrivate(_member.getModifiers());
        }

        /**
         * @return modifier describing implementation uses native code
         */
        public boolean isNative()
        {
            return Modifier.isNative(_member.getModifiers());
        }

        /**
         * @return modifier FLAG describing that only one thread at a time may access this method
         */
        public boolean isSynchronized()
        {
            return Modifier.isSynchronized(_member.getModifiers());
        }

        /**
         * @return whether the member is transient
         */
        public boolean isTransient()
        {
            return Modifier.isTransient(_member.getModifiers());
        }

        /**
         * @return whether the member is volatile
         */
        public boolean isVolatile()
        {
            return Modifier.isVolatile(_member.getModifiers());
        }

        /**
         * @return whether the member is strictfp
         */
        public boolean isStrict()
        {
            return Modifier.isStrict(_member.getModifiers());
        }
    }
}
