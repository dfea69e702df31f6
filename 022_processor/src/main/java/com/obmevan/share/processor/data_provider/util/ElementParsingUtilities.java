package com.obmevan.share.processor.data_provider.util;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.elements.Primitive;

import java.util.Optional;

public class ElementParsingUtilities {

    /**
     * Coerces the input to an Element when possible
     * Supported inputs:
     * <ul>
     *     <li>{@link Element}</li>
     *     <li>{@link java.lang.String}</li>
     *     <li>{@link java.lang.Number}</li>
     *     <li>{@link java.lang.Boolean}</li>
     * </ul>
     *
     * @param element value to coerce
     * @return Coerced {@link Element} or Empty {@link Optional} if no coercion was possible.
     *
     */
    public static Optional<Element> coerceToElement(Object element) {
        // Null fails every instanceof check below, so a null input yields an empty Optional
        // instead of throwing.
        if (element instanceof Element) {
            return Optional.of((Element) element);
        } else if (element instanceof String) {
            return Optional.of(new Primitive((String) element));
        } else if (element instanceof Number) {
            return Optional.of(new Primitive((Number) element));
        } else if (element instanceof Boolean) {
            // Boolean is not a Number, so booleans reach this branch and become a Flag rather than
            // a Primitive.
            return Optional.of(new Flag((boolean) element));
        }
        // Any other type, such as Character or a collection, is not coerced.
        return Optional.empty();
    }

}
