/*
 * Stand-in for the old Mycila event API's com.mycila.event.api.topic.Topics (that release is not
 * served). The members MycilaDispatcher calls.
 */
package com.mycila.event.api.topic;

import com.mycila.event.api.Ensure;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Topics {

    private Topics() {
    }

    public static Topic topic(String name) {
        return new Topic(Ensure.notNull(name, "Topic name"));
    }

    /**
     * Matches a topic whose name fits any of the patterns, where "*" stands for any run of
     * characters ("*" alone matches every topic).
     */
    public static TopicMatcher anyOf(String... patterns) {
        final Pattern[] regexes = Arrays.stream(patterns)
                .map(p -> Pattern.compile(Arrays.stream(p.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))))
                .toArray(Pattern[]::new);
        return topic -> Arrays.stream(regexes).anyMatch(r -> r.matcher(topic.getName()).matches());
    }
}
