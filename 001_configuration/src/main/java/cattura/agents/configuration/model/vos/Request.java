/*
 * Carries request parameters as Settings and also serves as a future for the reply: respond and
 * fail complete the inner SettableFuture, and delegate lets callers wait on or listen to it.
 * Parameters come from a map, from JSON or any object through fromObject, or, when no Settings
 * were given, from the subclass's readable bean properties. toRequestType converts a request into
 * another Request subclass and chains the converted request's completion back into this one.
 */
package cattura.agents.configuration.model.vos;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.mapping.Transformer;
import cattura.utils.settings.Settings;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Represents a request with an appropriate value object to encapsulate its parameters.
 *
 * @param <T> The type that represents the response.
 */
public class Request<T> extends ForwardingListenableFuture<T> {

    /**
     * Completes at most once, since SettableFuture ignores any later set or setException.
     */
    private SettableFuture<T> _future = SettableFuture.create();

    private Settings _settings;

    public Request(Map<String, Object> parameters) {
        this(new Settings.Default(parameters));
    }

    public Request(Settings parameters) {
        _settings = parameters;
    }

    /**
     * Subclasses using this constructor leave _settings null, so getSettings builds the parameters
     * from their getters.
     */
    protected Request() {
    }

    public Settings getSettings() {

        // Without stored Settings, a new object is built by reflection on each call, and nothing
        // is cached.
        if (_settings != null) return _settings;

        // try to produce a settings object some other way...
        return objectToSettings();

    }

    public void respond(T response) {
        _future.set(response);
    }
    public void fail(Throwable throwable) {
        _future.setException(throwable);
    }

    /**
     * The direct executor runs the callback on the completing thread, or at once if the request is
     * already done; a failed request makes the listener throw a RuntimeException and the callback
     * is not called.
     */
    public Request then(final Consumer<T> callback) {

        _future.addListener(() -> {
            try {
                callback.accept(_future.get());
            } catch (InterruptedException | ExecutionException exception) {
                throw new RuntimeException(exception);
            }
        }, MoreExecutors.directExecutor());

        return this;

    }

    @Override
    protected ListenableFuture<T> delegate() {
        return _future;
    }

    public <T extends Request> Either<T> toRequestType(Class<T> type) {

        if (type == null) {
            return Either.make(new NullPointerException("type is null"));
        }

        // A request already of the target type is returned as is, with no conversion or chaining.
        if (type.isInstance(this)) {
            return Either.make((T) this);
        }

        try {

            // The target is built from this request's parameter map, and any conversion error
            // lands in the catch below.
            T request = (T) new Transformer(type).apply(getSettings().toMap()).getOrRethrow();
            // The converted request answers for this one, so whoever waits on this one gets the reply.
            request.addListener(() -> {
                try {
                    ((Request) this).respond(Futures.getDone(request));
                } catch (Exception exception) {
                    // ExecutionException is unwrapped so this request fails with the original
                    // cause; a cancelled target fails it with a CancellationException.
                    fail(exception instanceof ExecutionException ? exception.getCause() : exception);
                }
            }, MoreExecutors.directExecutor());
            return Either.make(request);

        } catch (Exception exception) {
            return Either.make(new IllegalStateException("Could not convert Request of type " + this.getClass().getName() + " to " + type, exception));
        }

    }

    public static Request fromObject(Object object) {
        // Any object is first transformed into a Map, which becomes the Settings; transformation
        // errors are rethrown.
        return new Request(new Settings.Default((Map) new Transformer(Map.class).apply(object).getOrRethrow()));
    }

    public static Request fromJSON(String json) {
        return fromObject(JSON.JSON_2.parse(json, Map.class).getOrRethrow());
    }

    private Settings objectToSettings() {

        try {

            Map<String, Object> params = Maps.newLinkedHashMap();

            for (PropertyDescriptor property : Introspector.getBeanInfo(this.getClass()).getPropertyDescriptors()) {

                Method readMethod = property.getReadMethod();
                if (readMethod == null) continue;
                // Settings-typed and settings properties are skipped because reading settings
                // calls getSettings, which comes back here while _settings is null and would
                // recurse without end.
                if (property.getPropertyType() == Settings.class) continue;
                if (property.getName().equals("settings")) continue;
                params.put(property.getName(), readMethod.invoke(this));

            }

            return new Settings.Default(params);

        } catch (Exception exception) {
            // Reflection failures, including exceptions thrown inside a getter, surface as
            // IllegalStateException.
            throw new IllegalStateException("Could not convert Request of type " + this.getClass().getName() + " to Settings", exception);
        }

    }


}
