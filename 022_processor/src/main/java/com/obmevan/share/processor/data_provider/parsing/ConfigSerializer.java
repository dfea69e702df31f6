package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns configurations (maps whose values may be elements) and single elements into their string
 * form and back. An element is written as its own to() output, which carries its class under
 * "@class", and is rebuilt by instantiating that class and calling populate().
 */
public interface ConfigSerializer {

    /**
     * @param string the serialized configuration
     * @return the configuration, with every value that names an element class turned into that
     * element, or empty when the string can not be parsed
     */
    public Optional<Settings> mapFromString(StringMimeType string);

    /**
     * @param map the configuration; element values are written as their own JSON
     * @return the serialized configuration, or empty when it can not be written
     */
    public Optional<StringMimeType> mapToString(Map<String, ?> map);

    /**
     * @param string the serialized element, naming its class under "@class"
     * @return the element, or empty when it can not be rebuilt
     */
    public Optional<Element> elementFromString(StringMimeType string);

    /**
     * @param string the serialized element
     * @param type the expected type, also the class used when the string names none
     * @return the element, or empty when it can not be rebuilt or is not of the expected type
     */
    public Optional<Element> elementFromString(StringMimeType string, Class<?> type);

    /**
     * @param element an Element, or an already parsed structure (such as a Map) of one
     * @return the serialized element, or empty when it can not be written
     */
    public Optional<StringMimeType> elementToString(Object element);

    /**
     * JSON implementation
     */
    public static class Default implements ConfigSerializer {
        private static final Logger LOGGER = Logger.getLogger(ConfigSerializer.class.getName());

        protected final JSON _json = new JSON.Default();

        @Override
        @SuppressWarnings("unchecked")
        public Optional<Settings> mapFromString(StringMimeType string) {
            if (string == null || string.getContent() == null) return Optional.empty();

            final Map<String, Object> parsed = (Map<String, Object>) _json.parse(string.getContent(), Map.class).or(null);
            if (parsed == null) return Optional.empty();

            final Map<String, Object> config = Maps.newLinkedHashMap();
            for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map && ((Map) value).containsKey(Element.CLASS_ANNOTATION_IDENTIFIER)) {
                    value = elementToString(value).flatMap(this::elementFromString).map(Object.class::cast).orElse(value);
                }
                if (value != null) config.put(entry.getKey(), value);
            }
            return Optional.of(new Settings.Default(config));
        }

        @Override
        public Optional<StringMimeType> mapToString(Map<String, ?> map) {
            final Map<String, Object> structure = Maps.newLinkedHashMap();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Element) {
                    value = elementToString(value).flatMap(stringVO -> _json.parse(stringVO.getContent()).asOptional()).orElse(null);
                }
                structure.put(entry.getKey(), value);
            }
            return _json.stringify(structure).asOptional().map(StringMimeType::ofJSON);
        }

        @Override
        public Optional<Element> elementFromString(StringMimeType string) {
            return elementFromString(string, Element.class);
        }

        @Override
        public Optional<Element> elementFromString(StringMimeType string, Class<?> type) {
            try {
                final Object parsed = _json.parse(string.getContent(), Map.class).getOrRethrow();
                final Object className = ((Map<?, ?>) parsed).get(Element.CLASS_ANNOTATION_IDENTIFIER);
                final Class<?> elementClass = className == null ? type : Class.forName((String) className, true, getClassLoader());

                if (!Element.class.isAssignableFrom(elementClass) || !type.isAssignableFrom(elementClass)) {
                    LOGGER.log(Level.FINE, "{0} is not an element of type {1}", new Object[] {elementClass, type});
                    return Optional.empty();
                }

                final Element element = (Element) elementClass.getDeclaredConstructor().newInstance();
                return element.populate(string) ? Optional.of(element) : Optional.empty();
            } catch (Exception | LinkageError exception) {
                LOGGER.log(Level.FINE, "Can not read element from " + string, exception);
                return Optional.empty();
            }
        }

        @Override
        public Optional<StringMimeType> elementToString(Object element) {
            if (element instanceof Element) {
                return Optional.ofNullable(((Element) element).to(""));
            }
            return _json.stringify(element).asOptional().map(StringMimeType::ofJSON);
        }

        /**
         * Element classes may come from plugins, so the thread's class loader is asked first.
         */
        private ClassLoader getClassLoader() {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return loader != null ? loader : ConfigSerializer.class.getClassLoader();
        }
    }
}
