/*
 * Wraps one untyped value (text, number or boolean) as an Element with its own JSON form. to
 * writes id, name, tags and value into a JSON string tagged with the class name. populate reads
 * the same shape back and picks the Java type from the JSON node. The as* methods convert the
 * stored value on demand, falling back to parsing its text.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Primitive extends Element.Default {

    public static final String NAME = Primitive.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Holds a String, Number or Boolean as set by a constructor or populate; null until one of
     * them runs.
     */
    private Object _value = null;

    public Primitive() {}

    public Primitive(final String value) {
        _value = value;
    }

    public Primitive(final Number number) {
        _value = number;
    }

    @Override
    final public StringMimeType to(final String id) {
        Map<String, Object> structure = Maps.newLinkedHashMap();

        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());
        structure.put("value", getValue());

        // getOrRethrow raises a stringify failure as an exception instead of returning an empty
        // result.
        return StringMimeType.ofJSON(JSON.JSON.stringify(structure).getOrRethrow());
    }

    @Override
    final public boolean populate(final StringMimeType stringVO) {
        // Any non-JSON format gives false without touching the fields.
        if (stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
            try {
                JsonNode rootNode = Element.OBJECT_MAPPER.readTree(stringVO.getContent());

                // path returns a missing node rather than null, and asText on it gives "", so
                // absent keys set empty strings instead of throwing.
                setID(rootNode.path("id").asText());
                setName(rootNode.path("name").asText());

                List<String> tags = Lists.newArrayList();
                for (JsonNode tag : ImmutableList.copyOf(rootNode.path("tags").elements())) {
                    tags.add(tag.asText());
                }
                setTags(tags);
                JsonNode valueNode = rootNode.path("value");
                // A Jackson node has exactly one kind, so at most one branch applies: 3 becomes
                // Integer, 3000000000 Long, 2.5 Double, "x" String and true Boolean. A null, array
                // or object value, or a float or big-number node, leaves _value as it was.
                if (valueNode.isInt()) {
                    _value = valueNode.asInt();
                } else if (valueNode.isBoolean()) {
                    _value = valueNode.asBoolean();
                }
                if (valueNode.isDouble()) {
                    _value = valueNode.asDouble();
                }
                if (valueNode.isLong()) {
                    _value = valueNode.asLong();
                }
                if (valueNode.isTextual()) {
                    _value = valueNode.asText();
                }
                return true;
            } catch (Exception ex) {
                // Read or parse errors are logged and fall through to return false; fields set
                // before the failure stay set.
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        return false;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.ANY;
    }

    public Object getValue() {
        return _value;
    }

    public String asString() {
        // Calls toString directly, so a null value throws NullPointerException.
        return _value.toString();
    }

    public Optional<Integer> asInt() {
        // Numbers are narrowed with intValue, so 3.9 gives 3. Other values are parsed from their
        // text, where "12" gives 12 and "1.5" or "abc" give empty.
        if (_value instanceof Number) {
            return Optional.of(((Number) _value).intValue());
        }

        try {
            return Optional.of(Integer.parseInt(_value.toString()));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    public Optional<Double> asDouble() {
        // Numbers convert directly. Text goes through Double.parseDouble, so "2.5" gives 2.5 and
        // "abc" gives empty.
        if (_value instanceof Number) {
            return Optional.of(((Number) _value).doubleValue());
        }

        try {
            return Optional.of(Double.parseDouble(_value.toString()));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    public boolean asBoolean() {
        if (_value instanceof Boolean) {
            return (Boolean) _value;
        }

        // The text match ignores case, so "TRUE" and "True" are both true.
        if (asString().equalsIgnoreCase("true")) {
            return true;
        }

        // Any value whose int form is positive counts as true: "5" and 2 give true. "0", "-1", 0.5
        // (narrowed to 0) and "yes" give false.
        if (asInt().orElse(0) > 0) {
            return true;
        }

        return false;
    }

}
