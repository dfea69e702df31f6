/*
 * Holds an OAuth credential for one service: token, secret, refresh token, a source label and
 * optional creation and expiry timestamps. It builds on Element.Default2 for the shared map form.
 * toMap extends the parent's map with the two timestamps as nested maps. populateFromMap reads the
 * parent's part first, then fills in a missing source and rebuilds the timestamps. Value equality,
 * hashing and toString cover the seven fields declared here.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class OAuthToken extends Element.Default2 {

    public static final String NAME = OAuthToken.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    private String _service = "";
    private String _token = "";
    private String _secret = "";
    /**
     * Defaults to "local"; populateFromMap replaces it only when it is null at that point.
     */
    private String _source = "local";
    private String _refreshToken = "";

    /**
     * Both timestamps stay null until set or read from a map, and toMap and populateFromMap treat
     * null as an absent key.
     */
    private Timestamp _creationDate;
    private Timestamp _expiryDate;

    public OAuthToken() {}

    public OAuthToken(final String service) {
        _service = service;
    }

    /**
     * Goes through update, so token and secret are set by the same setters used afterwards.
     */
    public OAuthToken(final String service, final String token, final String secret) {
        _service = service;
        update(token, secret);
    }

    @Override
    final public Map<String, ?> toMap() {
        // Copying into a new linked map keeps the parent's key order and leaves the parent's map
        // untouched; the date keys are appended after the parent's keys.
        Map<String, Object> retval = Maps.newLinkedHashMap(super.toMap());

        if (_creationDate != null) {
            retval.put("creationDate", _creationDate.toMap());
        }

        if (_expiryDate != null) {
            retval.put("expiryDate", _expiryDate.toMap());
        }

        return Collections.unmodifiableMap(retval
        );
    }

    @Override
    final public boolean populateFromMap(final Map<String, ?> map) {
        // A failed parent read stops here, before any local field is adjusted, so source and dates
        // keep their previous values.
        if (!super.populateFromMap(map)) {
            return false;
        }

        // Tokens stored without a source: a URL as secret marks a portal token.
        _secret = Strings.nullToEmpty(_secret);
        // The nullToEmpty step above turns a null secret into "", which then reads as a local
        // token instead of making startsWith throw.
        boolean isLegacyPortalToken = _secret.startsWith("http://") || _secret.startsWith("https://");
        _source = MoreObjects.firstNonNull(_source, isLegacyPortalToken ? "portal" : "local");

        // A missing or null entry resets the field to null, so repopulating an existing token
        // drops a date the new map does not carry. A present entry must be a map, or the cast
        // throws ClassCastException.
        if (map.get("creationDate") != null) {
            (_creationDate = new Timestamp()).populateFromMap((Map<String, ?>) map.get("creationDate"));
        } else {
            _creationDate = null;
        }

        // Same rule as creationDate: an absent or null entry clears the field, and a present one
        // must be a map.
        if (map.get("expiryDate") != null) {
            (_expiryDate = new Timestamp()).populateFromMap((Map<String, ?>) map.get("expiryDate"));
        } else {
            _expiryDate = null;
        }

        return true;
    }

    /**
     * Returns this so calls can be chained. Null arguments are stored as given, with no
     * defaulting.
     */
    final public OAuthToken update(final String token, final String secret) {
        setToken(token);
        setSecret(secret);
        return this;
    }

    //------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.OAUTH_TOKEN;
    }

    public String getService() {
        return _service;
    }

    public String getToken() {
        return _token;
    }

    public String getSecret() {
        return _secret;
    }

    public String getSource() {
        return _source;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public Timestamp getCreationDate() {
        return _creationDate;
    }

    public Timestamp getExpiryDate() {
        return _expiryDate;
    }

    //------------------------------------------------------------
    // SETTERS
    //------------------------------------------------------------

    public void setService(String _service) {
        this._service = _service;
    }

    public void setToken(String _token) {
        this._token = _token;
    }

    public void setSecret(String _secret) {
        this._secret = _secret;
    }

    public void setSource(String _source) {
        this._source = _source;
    }

    public void setRefreshToken(String _refreshToken) {
        this._refreshToken = _refreshToken;
    }

    public void setCreationDate(Timestamp _creationDate) {
        this._creationDate = _creationDate;
    }

    public void setExpiryDate(Timestamp _expiryDate) {
        this._expiryDate = _expiryDate;
    }

    //------------------------------------------------------------
    // EQUALS
    //------------------------------------------------------------

    @Override
    public boolean equals(final Object o) {
        // Only the seven fields declared in this class are compared; nothing held by
        // Element.Default2 takes part.
        if (o == this) {
            return true;
        }
        if (!(o instanceof OAuthToken)) {
            return false;
        }
        final OAuthToken other = (OAuthToken) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality in both directions.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$_service = this.getService();
        final Object other$_service = other.getService();
        // Each field check is null-tolerant: two nulls match, while a null against a value does
        // not.
        if (this$_service == null ? other$_service != null : !this$_service.equals(other$_service)) {
            return false;
        }
        final Object this$_token = this.getToken();
        final Object other$_token = other.getToken();
        if (this$_token == null ? other$_token != null : !this$_token.equals(other$_token)) {
            return false;
        }
        final Object this$_secret = this.getSecret();
        final Object other$_secret = other.getSecret();
        if (this$_secret == null ? other$_secret != null : !this$_secret.equals(other$_secret)) {
            return false;
        }
        final Object this$_source = this.getSource();
        final Object other$_source = other.getSource();
        if (this$_source == null ? other$_source != null : !this$_source.equals(other$_source)) {
            return false;
        }
        final Object this$_refreshToken = this.getRefreshToken();
        final Object other$_refreshToken = other.getRefreshToken();
        if (this$_refreshToken == null ? other$_refreshToken != null : !this$_refreshToken.equals(other$_refreshToken)) {
            return false;
        }
        final Object this$_creationDate = this.getCreationDate();
        final Object other$_creationDate = other.getCreationDate();
        if (this$_creationDate == null ? other$_creationDate != null : !this$_creationDate.equals(other$_creationDate)) {
            return false;
        }
        final Object this$_expiryDate = this.getExpiryDate();
        final Object other$_expiryDate = other.getExpiryDate();
        if (this$_expiryDate == null ? other$_expiryDate != null : !this$_expiryDate.equals(other$_expiryDate)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OAuthToken;
    }

    @Override
    public int hashCode() {
        // Fields are hashed in the same order as equals, so equal tokens hash alike. Each step
        // multiplies by 59 and adds the field hash, or 43 for null. Example: from 1, a null
        // service gives 1*59 + 43 = 102 before the token is added.
        final int PRIME = 59;

        int result = 1;
        final Object _service = this.getService();
        result = result * PRIME + ((_service == null) ? 43 : _service.hashCode());
        final Object _token = this.getToken();
        result = result * PRIME + ((_token == null) ? 43 : _token.hashCode());
        final Object _secret = this.getSecret();
        result = result * PRIME + ((_secret == null) ? 43 : _secret.hashCode());
        final Object _source = this.getSource();
        result = result * PRIME + ((_source == null) ? 43 : _source.hashCode());
        final Object _refreshToken = this.getRefreshToken();
        result = result * PRIME + ((_refreshToken == null) ? 43 : _refreshToken.hashCode());
        final Object _creationDate = this.getCreationDate();
        result = result * PRIME + ((_creationDate == null) ? 43 : _creationDate.hashCode());
        final Object _expiryDate = this.getExpiryDate();
        result = result * PRIME + ((_expiryDate == null) ? 43 : _expiryDate.hashCode());
        return result;
    }

    //------------------------------------------------------------
    // TOSTRING
    //------------------------------------------------------------

    @Override
    public String toString() {
        // Prints every field's value as it stands, token and secret included.
        return "OAuthToken(_service=" + this.getService() + ", _token=" + this.getToken() + ", _secret=" + this.getSecret() + ", _source=" + this.getSource() + ", _refreshToken=" + this.getRefreshToken() + ", _creationDate=" + this.getCreationDate() + ", _expiryDate=" + this.getExpiryDate() + ")";
    }
}
