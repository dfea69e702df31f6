/*
 * A Timestamp that reports its type as DURATION; both constructors defer to Timestamp, so value,
 * unit and serialization behave as they do there.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Duration extends Timestamp {
    public static final String NAME = Duration.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    public Duration() {
    }

    public Duration(long duration, TimeUnit unit) {
        super(duration, unit);
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.DURATION;
    }
}
