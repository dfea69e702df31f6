/*
 * Converts throwables to and from plain nested maps and captures a Callable's outcome as an
 * Either. convertToMap stores the class name, message and stack frames under fixed keys and nests
 * the cause chain under "cause". convertFromMap reads the same keys back through ReflectWrapper,
 * so the key names and value types of the two methods must stay in step.
 */
package cattura.utils.exception;

import cattura.utils.data_structures.Either;
import cattura.utils.reflection.ReflectWrapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Runs the callable once and passes its value, or any Exception it throws, to Either.make;
     * Errors still propagate.
     */
    public static <TYPE> Either<TYPE> asEither(@NonNull Callable<TYPE> callable) {
        try {
            return Either.make(callable.call());
        } catch (Exception e) {
            return Either.make(e);
        }
    }

    public static <T extends Throwable> RuntimeException convertToRuntimeException(String explanation, T throwable) {
        throw new RuntimeException(explanation, throwable);
    }

    /**
     * A null message becomes "<no message>" and null frame fields become "<null>", so no null
     * reaches the builder. Each cause adds one more nested map level.
     */
    public static Map<String, Object> convertToMap(Throwable throwable) {
        ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.<String, Object>builder()
            .put("type", throwable.getClass().getName())
            .put("message", throwable.getLocalizedMessage() == null ? "<no message>" : throwable.getLocalizedMessage())
            .put("stack", Arrays.stream(throwable.getStackTrace())
                .map(element -> ImmutableMap.builder()
                    .put("className", MoreObjects.firstNonNull(element.getClassName(), "<null>"))
                    .put("methodName", MoreObjects.firstNonNull(element.getMethodName(), "<null>"))
                    .put("fileName", MoreObjects.firstNonNull(element.getFileName(), "<null>"))
                    .put("lineNumber", element.getLineNumber())
                    .put("asString", MoreObjects.firstNonNull(element.toString(), "<null>"))
                    .build()
                ).collect(Collectors.toList()));

        if (throwable.getCause() != null) {
            mapBuilder.put("cause", convertToMap(throwable.getCause()));
        }

        return mapBuilder.build();
    }

    public static Exception convertFromMap(Map<String, Object> map) {
        return convertFromMap(map, Exception.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T convertFromMap(Map<String, Object> map, Class<T> exceptionClass) {
        // The instance gets the recorded type and message joined by ": ", as in
        // "java.io.IOException: disk full". The Java class comes from exceptionClass, not from the
        // recorded type.
        Throwable exception = (T)
            ReflectWrapper.forClass(exceptionClass).spawn(map.get("type").toString() + ": " + map.get("message").toString()).getOrRethrow();

        if (exception == null) {
            throw new RuntimeException("Failed to create instance of: " + exceptionClass);
        }

        // Hands the recorded type and message to ReflectWrapper along with the Inject.Type and
        // Inject.Message markers, for fields that carry those annotations.
        ReflectWrapper injector = ReflectWrapper.forInstance(exception);
        injector.inject(Inject.Type.class, map.get("type").toString());
        injector.inject(Inject.Message.class, map.get("message").toString());

        List<StackTraceElement> stack = Lists.newArrayList();

        // lineNumber is read through Number, so it works whether a decoded map holds it as an
        // Integer or a Long.
        for (Map<String, Object> stackEntry : (List<Map<String, Object>>) map.get("stack")) {
            stack.add(new StackTraceElement(
                stackEntry.get("className").toString(),
                stackEntry.get("methodName").toString(),
                stackEntry.get("fileName").toString(),
                ((Number)stackEntry.get("lineNumber")).intValue()));
        }

        exception.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));

        if (map.containsKey("cause")) {
            // The cause is rebuilt with the same exceptionClass, so every level of the chain
            // becomes that class.
            exception.initCause(convertFromMap((Map<String, Object>)map.get("cause"), exceptionClass));
        }

        return (T) exception;
    }

    /**
     * Field markers that convertFromMap passes to ReflectWrapper.inject.
     */
    public static final class Inject {

        private Inject() {}

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public @interface Type {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public @interface Message {
        }
    }
}
