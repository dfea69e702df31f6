/*
 * Turns the public methods of an object that carry the service annotation into named services,
 * matches JSON, name-keyed or positional arguments against their parameter types, and lets an
 * interface be backed by a dynamic proxy that forwards each call to the best matching service by
 * method name. Each Service.Default binds one reflected method to the object, and the services are
 * held in an immutable ServiceList that lookups filter by name before picking one candidate. JSON
 * and map arguments are turned into an ordered list by walking the service's declared parameters,
 * so every call ends at canInvoke(List) and invoke(List). The proxy handler converts each result
 * to the interface method's return type, and runs the call on its own thread pool when a Future is
 * expected.
 */
package cattura.processor.engine.service;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.parsing.mapping.Transformer;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Primitives;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.paramo.MethodParameter;
import jodd.paramo.Paramo;
import jodd.paramo.ParamoException;

public class ServiceInspector {
    private static final Logger LOGGER = Logger.getLogger(ServiceInspector.class.getName());

    /**
     * Built once in the constructor and never replaced; every lookup returns a filtered copy, so
     * callers cannot change which services this inspector holds.
     */
    private final ServiceList _services;

    /**
     * With no services, every lookup comes back empty and every call through a client proxy fails
     * with NoSuchServiceException.
     */
    protected ServiceInspector() {
        this(Collections.emptyList());
    }

    protected ServiceInspector(final List<Service> services) {
        _services = new ServiceList(services);
    }

    /**
     * getMethods also yields inherited public methods. A service whose parameter names cannot be
     * found makes Service.Default throw IllegalArgumentException, and that aborts building the
     * whole inspector.
     */
    private ServiceInspector(final Object thing) {
        this(Arrays.stream(thing.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(Processor.Factory.Service.class))
                .map(method -> new Service.Default(thing, method))
                .collect(Collectors.toList()));
    }

    public List<Service> getServices() {
        return Collections.unmodifiableList(_services);
    }

    /**
     * Names match exactly with String.equals, and several overloads may share one name, so the
     * result can hold more than one service.
     */
    public List<Service> getServicesByName(final String name) {
        return _services.getServicesByName(name);
    }

    public List<Service> getServices(final Predicate<Service> predicate) {
        return _services.getServices(predicate);
    }

    /**
     * Each proxy gets a fresh InvocationHandler, and with it a separate thread pool; the cast is
     * unchecked but holds because the proxy implements exactly the given interface.
     */
    public <TYPE> TYPE createClient(final Class<TYPE> type) {
        return (TYPE) Proxy.newProxyInstance(type.getClassLoader(),
                new Class[] { type },
                new InvocationHandler(this));
    }

    /**
     * Filtering by name comes first, so a service with another name is never chosen even when its
     * parameters fit; the result is empty when no same-named service accepts the arguments.
     */
    public Optional<Service> getPreferredServiceForNameWithArguments(final String name, final StringMimeType arguments) {
        return _services.getServicesByName(name).getPreferredServiceForArguments(arguments);
    }

    public Optional<Service> getPreferredServiceForNameWithArguments(final String name, final List<Object> arguments) {
        return _services.getServicesByName(name).getPreferredServiceForArguments(arguments);
    }

    public Optional<Service> getPreferredServiceForNameWithArguments(final String name, final Map<String, Object> arguments) {
        return _services.getServicesByName(name).getPreferredServiceForArguments(arguments);
    }

    public static ServiceInspector fromObject(final Object object) {
        return new ServiceInspector(object);
    }

    /**
     * Extending Runnable and Callable lets a service be handed straight to an executor, which then
     * calls it with no arguments.
     */
    public interface Service extends Runnable, Callable<Object> {
        String getName();
        String getDescription();
        List<Parameter> getParameters();
        Object invoke(final StringMimeType arguments);
        Object invoke(final Map<String, Object> arguments);
        Object invoke(final List<Object> arguments);
        boolean canInvoke(final StringMimeType arguments);
        boolean canInvoke(final Map<String, Object> arguments);
        boolean canInvoke(final List<Object> arguments);

        /**
         * Keeps name, description and parameters, and reduces the JSON and map forms of canInvoke
         * and invoke to the list form, which is the only invoke a subclass must supply.
         */
        abstract class Abstract implements Service {
            private String _name;
            private String _description;
            private List<Parameter> _parameters = Lists.newArrayList();
            private final ObjectMapper _mapper = new ObjectMapper();
            private final ConfigSerializer _serializer = new ConfigSerializer.Default();

            @Override
            public List<Parameter> getParameters() {
                return Collections.unmodifiableList(_parameters);
            }

            @Override
            public String getName() {
                return _name;
            }

            @Override
            public String getDescription() {
                return _description;
            }

            protected void setName(final String name) {
                _name = name;
            }

            protected void setDescription(final String description) {
                _description = description;
            }

            protected void setParameters(final List<Parameter> parameters) {
                // The copy is a snapshot, so later edits to the caller's list do not change the
                // service; ImmutableList.copyOf also rejects null elements.
                _parameters = ImmutableList.copyOf(parameters);
            }

            @Override
            public boolean canInvoke(final StringMimeType arguments) {
                return canInvoke(argumentListFromJSON(arguments));
            }

            @Override
            public boolean canInvoke(final Map<String, Object> arguments) {
                return canInvoke(argumentListFromMap(arguments));
            }

            /**
             * Matching is positional: the argument count must equal the parameter count, then each
             * argument is checked against the parameter at the same index.
             */
            @Override
            public boolean canInvoke(final List<Object> arguments) {
                final List<Parameter> parameters = getParameters();
                if (arguments.size() != parameters.size()) {
                    return false;
                }

                for (int i = 0; i < arguments.size(); ++i) {
                    // A Parameter built from a type name that could not be loaded has a null type,
                    // so a service with such a parameter never matches any arguments.
                    if (parameters.get(i).getParameterType() == null) {
                        return false;
                    }

                    // A null argument fills any non-primitive parameter.
                    if (arguments.get(i) == null) {
                        if (parameters.get(i).getParameterType().isPrimitive()) {
                            return false;
                        }
                        continue;
                    }

                    // Wrapping both sides lets boxed arguments fit primitive parameters, e.g. an
                    // Integer 5 fits an int parameter, but there is no widening: a Long for an int
                    // parameter gives Integer.isAssignableFrom(Long) false.
                    final Class expecting = Primitives.wrap(parameters.get(i).getParameterType());
                    final Class actual = Primitives.wrap(arguments.get(i).getClass());
                    if (!expecting.isAssignableFrom(actual)) {
                        return false;
                    }
                }
                
                return true;
            }

            /**
             * Walks the service's parameters, not the JSON fields, so the list follows parameter
             * order and extra fields are ignored. A missing field is skipped rather than filled,
             * so for parameters (a, b) and {"a":1} the list is [1] and canInvoke then rejects it
             * on size. A field whose value fails to convert is dropped the same way, while
             * unparseable JSON as a whole throws RuntimeException.
             */
            protected List<Object> argumentListFromJSON(final StringMimeType arguments) {
                final JsonNode argumentsObject;
                try {
                    argumentsObject = _mapper.readTree(arguments.getContent());
                } catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }

                final List<Object> argumentList = Lists.newArrayList();
                for (final Parameter param : getParameters()) {
                    try {
                        if (param.getParameterType() != null && argumentsObject.has(param.getName())) {
                            final Object object;
                            // Element parameters go through the config serializer instead of plain
                            // Jackson binding; the field is rendered back to a JSON string for it.
                            if (Element.class.isAssignableFrom(param.getParameterType())) {
                                object = _serializer
                                        .elementFromString(
                                                StringMimeType.ofJSON(argumentsObject.get(param.getName()).toString()),
                                                param.getParameterType())
                                        .get();
                            } else {
                                object = _mapper.treeToValue(argumentsObject.get(param.getName()),
                                        param.getParameterType());
                            }
                            argumentList.add(object);
                        }
                    } catch (final IOException ex) {
                        /* Do nothing. */
                    }
                }

                return argumentList;
            }

            /**
             * As with JSON, order comes from the parameters and absent keys are skipped,
             * shortening the list; a key that is present with a null value yields a null entry,
             * which canInvoke accepts only for a non-primitive parameter.
             */
            protected List<Object> argumentListFromMap(final Map<String, Object> arguments) {
                final List<Object> argumentList = Lists.newArrayList();
                for (final Parameter param : getParameters()) {
                    if (arguments.containsKey(param.getName())) {
                        argumentList.add(arguments.get(param.getName()));
                    }
                }

                return argumentList;
            }

            @Override
            public Object invoke(final StringMimeType arguments) {
                return invoke(argumentListFromJSON(arguments));
            }

            @Override
            public Object invoke(final Map<String, Object> arguments) {
                return invoke(argumentListFromMap(arguments));
            }

            /**
             * run and call pass an empty list without checking canInvoke first, so on a service
             * that takes parameters the failure comes from inside invoke, wrapped in
             * RuntimeException.
             */
            @Override
            public void run() {
                try {
                    invoke(Collections.emptyList());
                } catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public Object call() throws Exception {
                try {
                    return invoke(Collections.emptyList());
                } catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        class Default extends Abstract {
            private Object _thing;
            private Method _method;

            Default(final Object thing, final Method method) {
                _method = method;
                _thing = thing;

                final Processor.Factory.Service annotation = method.getAnnotation(Processor.Factory.Service.class);
                // An empty annotation name falls back to the Java method name, which is then the
                // name proxies and lookups match against.
                setName(annotation.name().isEmpty() ? method.getName() : annotation.name());
                setDescription(annotation.description().isEmpty() ? "" : annotation.description());

                final List<Parameter> parameters = Lists.newArrayList();

                // Stays null when Paramo cannot read names from the bytecode; the loop below then
                // falls back to reflection or the parameter annotation.
                MethodParameter[] methodParameters = null;
                try {
                    methodParameters = Paramo.resolveParameters(method);
                } catch (final ParamoException | IllegalArgumentException exception) { // ASM in jodd 5 rejects Java 17 class files
                    LOGGER.log(Level.INFO,
                            "Could not determine parameter names for {0}! The name must be specified in @Service.Parameter.", 
                            method.getName());
                }
                final Annotation[][] methodParameterAnnotations = method.getParameterAnnotations();
                final Class[] methodParameterTypes = method.getParameterTypes();

                // For each parameter the annotation's non-empty name wins, then the Paramo name,
                // then the reflected name; the description stays empty unless the annotation gives
                // one.
                for (int i = 0; i < methodParameterTypes.length; ++i) {
                    // Without Paramo, the names javac kept with -parameters serve.
                    String parameterName = methodParameters != null ? methodParameters[i].getName()
                            : method.getParameters()[i].isNamePresent() ? method.getParameters()[i].getName() : null;
                    String parameterDescription = "";
                    for (int j = 0; j < methodParameterAnnotations[i].length; ++j) {
                        final Annotation parameterAnnotation = methodParameterAnnotations[i][j];
                        if (parameterAnnotation instanceof Processor.Factory.Service.Parameter) {
                            final Processor.Factory.Service.Parameter serviceParameterAnnotation = (Processor.Factory.Service.Parameter) parameterAnnotation;
                            parameterName = serviceParameterAnnotation.name().isEmpty() ? parameterName
                                    : serviceParameterAnnotation.name();
                            parameterDescription = serviceParameterAnnotation.description();
                        }
                    }

                    // With no name from any source the constructor throws, since JSON and map
                    // arguments are looked up by parameter name.
                    if (parameterName == null) {
                        throw new IllegalArgumentException(
                                "Could not determine parameter name for " + method.getName() + " parameter " + (i+1) + " and no " + 
                                "name was specified in @Service.Parameter.");
                    }

                    parameters.add(new Parameter(parameterName, parameterDescription, methodParameterTypes[i]));
                }

                setParameters(parameters);
            }

            /**
             * Rebinding the target or method leaves name and parameters as computed from the
             * constructor's method, so canInvoke keeps using the old signature.
             */
            void setThing(final Object thing) {
                _thing = thing;
            }

            public Object getThing() {
                return _thing;
            }

            void setMethod(final Method method) {
                _method = method;
            }

            /**
             * Runs without checking canInvoke; any reflection failure, including an exception
             * thrown by the method itself, comes out as RuntimeException with the original as its
             * cause.
             */
            @Override
            public Object invoke(final List<Object> arguments) {
                try {
                    return _method.invoke(_thing, arguments.toArray(new Object[arguments.size()]));
                } catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * A parameter's type may be null when it was built from a type name that could not be
         * loaded.
         */
        class Parameter {
            /**
             * Tried in order, so "String" resolves to java.lang.String and "List" to
             * java.util.List; primitive names such as "int" do not load through Class.forName, so
             * they leave the type null.
             */
            private static final List<String> DEFAULT_TYPE_PACKAGES = Arrays.asList("",
                    "java.lang.",
                    "java.util.");

            private String _name;
            private String _description;

            private Class _type;
            private String _typeName;

            public Parameter(final String name, final String description, final Class type) {
                _name = name;
                _description = description;
                _type = type;
                _typeName = type.getName();
            }

            public Parameter(final String name, final String description, final String type) {
                _name = name;
                _description = description;

                _typeName = type;
                // The first prefix that loads wins, since break is reached only after
                // Class.forName succeeds.
                for (final String packageName : DEFAULT_TYPE_PACKAGES) {
                    try {
                        _type = Class.forName(packageName + type);
                    } catch (final ClassNotFoundException e) {
                        continue;
                    }
                    break;
                }
            }

            public String getName() {
                return _name;
            }

            public String getDescription() {
                return _description;
            }

            public Class getParameterType() {
                return _type;
            }

            public String getParameterTypeName() {
                return _typeName;
            }
        }
    }

    public static class NoSuchServiceException extends RuntimeException {
        public NoSuchServiceException(final String message) {
            super(message);
        }
    }

    public static class InvocationHandler implements java.lang.reflect.InvocationHandler {
        /**
         * A cached pool creates threads on demand for Future-returning calls; it is owned by this
         * handler alone.
         */
        private Executor _executor = Executors.newCachedThreadPool();
        private final ServiceInspector _inspector;

        public InvocationHandler(final ServiceInspector inspector) {
            _inspector = inspector;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] argsArray) throws Throwable {
            final String noSuchServiceMessage = "No such service \"" + method.getName() + 
                    "\" compatible with the given arguments.";
            // Reflection passes null for a method with no parameters; the empty list lets
            // zero-parameter services match.
            final List<Object> args = argsArray != null
                    ? Arrays.asList(argsArray)
                    : Collections.emptyList();
            // Selection uses only the method name and the runtime types of the arguments. The
            // proxy also forwards equals, hashCode and toString here, so those calls look for
            // services with those names too.
            final Service service = _inspector.getPreferredServiceForNameWithArguments(method.getName(), args)
                    .orElse(null);
            final Class expectedType = method.getReturnType();
            final Class innerType;
            // The first type argument is used only when it is a plain class: Future<String> gives
            // String, while Future<List<String>> and a raw Future both give Object.
            if (method.getGenericReturnType() instanceof ParameterizedType) {
                final Type parameter = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                if (parameter instanceof Class) {
                    innerType = (Class) parameter;
                } else {
                    innerType = Object.class;
                }
            } else {
                innerType = Object.class;
            }

            // For a Future return type a missing service yields an already failed future instead
            // of a thrown exception, and the service runs on the pool.
            if (Future.class.isAssignableFrom(expectedType)) {
                if (service == null) {
                    return Futures.immediateFailedFuture(new NoSuchServiceException(noSuchServiceMessage));
                }

                final SettableFuture future = SettableFuture.create();
                _executor.execute(() -> {
                    try {
                        final Object retval = service.invoke(args);
                        // A result already of the inner type is passed through; anything else,
                        // including null, goes through Transformer, and a conversion error fails
                        // the future.
                        if (innerType.isInstance(retval)) {
                            future.set(retval);
                        } else {
                            final Either either = new Transformer(innerType).apply(retval);
                            if (either.hasError()) {
                                future.setException(either.getException());
                            } else {
                                future.set(either.getVal());
                            }
                        }
                    } catch (final Throwable ex) {
                        future.setException(ex);
                    }
                });
                return future;
            } else {
                // Without a Future return type the lookup failure is thrown at once to the caller.
                if (service == null) {
                    throw new NoSuchServiceException(noSuchServiceMessage);
                }

                final Object retval = service.invoke(args);
                // The service still runs for a void method; only its result is discarded.
                if (void.class == expectedType) {
                    return null;
                } else if (Optional.class.isAssignableFrom(expectedType)) {
                    if (!innerType.isInstance(retval)) {
                        return new Transformer(innerType).apply(retval).asOptional();
                    } else {
                        return Optional.ofNullable(retval);
                    }
                } else if (Either.class.isAssignableFrom(expectedType)) {
                    if (!innerType.isInstance(retval)) {
                        return new Transformer(innerType).apply(retval);
                    } else {
                        return Either.make(retval);
                    }
                } else if (expectedType.isInstance(retval)) {
                    return retval;
                } else {
                    return new Transformer(expectedType).apply(retval).getOrRethrow();
                }
            }
        }
    }
}
