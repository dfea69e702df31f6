/*
 * A mutable holder for a link's title, URL and optional description. Its setters return the same
 * Link so calls can be chained, as in new Link().setTitle(t).setUrl(u).
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Link extends Element.Default2 {
    private static final String NAME = Link.class.getName();

    // ============================================================================
    // Fields
    // ============================================================================

    private String _title;
    private String _url;
    private String _description;

    /**
     * All three fields start null when the Link is built with no arguments.
     */
    public Link() {
    }

    public Link(String title, String url) {
        // The two-argument form leaves the description null.
        this(title, url, null);
    }

    public Link(String title, String url, String description) {
        _title = title;
        _url = url;
        _description = description;
    }

    // ============================================================================
    // Setter/Getter
    // ============================================================================

    public String getTitle() {
        return _title;
    }

    public Link setTitle(String title) {
        _title = title;
        return this;
    }

    public String getUrl() {
        return _url;
    }

    public Link setUrl(String url) {
        _url = url;
        return this;
    }

    public String getDescription() {
        return _description;
    }

    public Link setDescription(String description) {
        _description = description;
        return this;
    }
}
