/*
 * Converts an already-built object, such as a Map, into a target Java type with Jackson's
 * convertValue, as a Function that returns Either.
 */
package cattura.utils.parsing.mapping;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.function.Function;

public class Transformer<R> implements Function<Object, Either<R>> {

    /**
     * Each Transformer gets its own freshly configured mapper, so unknown properties in the source
     * are ignored.
     */
    private final ObjectMapper _mapper = JSON.Util.createDefaultMapper();
    private final JavaType _to;

    public Transformer(Class<R> type) {
        Preconditions.checkNotNull(type);

        _to = _mapper.getTypeFactory().constructType(type);
    }

    public Transformer(TypeReference<R> type) {
        Preconditions.checkNotNull(type);

        _to = _mapper.getTypeFactory().constructType(type);
    }

    public Transformer(JavaType type) {
        Preconditions.checkNotNull(type);

        _to = type;
    }

    @Override
    public Either<R> apply(Object source) {
        try {

            // Conversion failures surface as IllegalArgumentException and are returned. The cast
            // to R is unchecked and is only as good as the target type given to the constructor.
            return Either.make((R) _mapper.convertValue(source, _to));
        } catch (IllegalArgumentException e) {

            return Either.make(e);
        }
    }
}
