/*
 * Converts between JSON text and Java objects through Jackson, and returns mapping failures as an
 * Either value instead of throwing them. Default wraps one ObjectMapper and sends both parse and
 * stringify through getMapper. Its no-argument constructor takes a lazily built mapper from Util,
 * and every instance made that way shares that mapper. The untyped parse picks a target class from
 * the first token of the text and then delegates to the typed parse.
 */
package cattura.utils.parsing;

import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Map;

public interface JSON {

    /**
     * All three constants come from the no-argument constructor, so they hold the same memoized
     * mapper.
     */
    public static final JSON JSON = new JSON.Default();

    public static final JSON JSON_2 = new JSON.Default();

    public static final JSON JSON_3 = new JSON.Default();

    public Either<?> parse(String json);

    public <T> Either<T> parse(String json, Class<T> type);

    public Either<String> stringify(Object object);

    public static class Default implements JSON {

        /**
         * Built once, on the first no-argument construction, and then reused by every instance
         * made that way.
         */
        private static final Supplier<ObjectMapper> DEFAULT_MAPPER = Suppliers.memoize(Util::createDefaultMapper);
        private final ObjectMapper _mapper;

        public Default() {
            this(DEFAULT_MAPPER.get());
        }

        public Default(ObjectMapper mapper) {
            _mapper = mapper;
        }

        @Override
        public Either<?> parse(String input) {
            // The trimmed copy only chooses the target type, and the original input is what
            // Jackson reads. A null input throws NullPointerException here, before any try.
            final String json = input.trim();

            if (json.startsWith("{")) {
                return parse(input, Map.class);
            } else if (json.startsWith("[")) {
                return parse(input, List.class);
            } else if (json.startsWith("\"")) {
                return parse(input, String.class);
            } else if (json.equals(String.valueOf(true))) {
                return Either.make(true);
            } else if (json.equals(String.valueOf(false))) {
                return Either.make(false);
            } else if (json.equals("null")) {
                return Either.make((Object) null);
            } else {
                // Anything else is read as a Number: "42" succeeds, while text such as "abc" comes
                // back as the Jackson failure.
                return parse(input, Number.class);
            }
        }

        @Override
        public <T> Either<T> parse(String input, Class<T> type) {
            try {

                // Mapping errors are returned through Either.make(e), not rethrown.
                return Either.make(getMapper().readValue(input, type));
            } catch (Exception e) {

                return Either.make(e);
            }
        }

        @Override
        public Either<String> stringify(Object object) {
            try {

                return Either.make(getMapper().writeValueAsString(object));
            } catch (Exception e) {

                return Either.make(e);
            }
        }

        /**
         * Both parse and stringify fetch the mapper here, so overriding this swaps the mapper for
         * all calls.
         */
        protected ObjectMapper getMapper() {
            return _mapper;
        }
    }

    static class Util {

        public static ObjectMapper createDefaultMapper() {
            final ObjectMapper mapper = new ObjectMapper();

            // Unknown fields in the input are ignored rather than failing the read, and each call
            // returns a fresh, separately configured mapper.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            mapper.registerModule(new GuavaModule());
            mapper.registerModule(new ParameterNamesModule());
            mapper.registerModule(new JavaTimeModule());
            mapper.registerModule(new Jdk8Module());

            return mapper;
        }
    }
}
