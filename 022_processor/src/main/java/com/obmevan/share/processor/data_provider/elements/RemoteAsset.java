/*
 * Describes a file held on a remote store: its type, path, alias, entry ID, public, download and
 * view URLs, owner, creation time, free-form metadata and an optional source object. toMap writes
 * these into a flat map and turns the source into a nested JSON structure through
 * ConfigSerializer. populateFromMap reverses both steps. An instance can be seeded from a local
 * Asset, copying its id, name, description, alias and MIME type.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class RemoteAsset extends Element.Default2 {

    public static final String NAME = RemoteAsset.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Shared by toMap and populateFromMap to turn the source object into JSON text and back.
     */
    private final static ConfigSerializer SERIALIZER = new ConfigSerializer.Default();

    private String _mimeType = "";
    private String _remoteType = "";
    private String _fileAlias = "";
    private String _description = "";
    private String _path = "";
    private String _entryID = "";
    private String _publicURL = "";
    private String _downloadURL = "";
    private String _viewURL = "";
    private String _userId = "";
    
    /**
     * Any object the serializer handles. When it is null, toMap writes no source key.
     */
    private Object _source;

    /**
     * Milliseconds since the epoch. It stays 0 until set, which getCreationDate reports as the
     * epoch itself.
     */
    private long _creationDate;

    private Map<String, Object> _metadata = Maps.newLinkedHashMap();

    public RemoteAsset() {
    }

    /**
     * Fields are assigned straight from the Asset, so description and alias skip the validation
     * their setters apply.
     */
    public RemoteAsset(final Asset localAsset) {
        setID(localAsset.getID());
        setName(localAsset.getName());
        _description = localAsset.getDescription();
        _fileAlias = localAsset.getFileAlias();
        _mimeType = localAsset.getMimeType();
    }

    public RemoteAsset(final String mimeType, final String path) {
        // The null alias passes through setFileAlias and its validation rather than being assigned
        // directly.
        this(mimeType, path, null);
    }

    public RemoteAsset(final String mimeType, final String path, final String fileAlias) {
        setMimeType(mimeType);
        setPath(path);
        setFileAlias(fileAlias);
    }

    // 
    // UTILITY
    // 
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> structure = Maps.newLinkedHashMap();

        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());

        structure.put("remoteType", _remoteType);
        structure.put("mimeType", getMimeType());
        structure.put("entryID", _entryID);
        structure.put("path", _path);
        structure.put("fileAlias", getFileAlias());
        structure.put("description", getDescription());

        // The live metadata map goes in, not a copy; the unmodifiable wrapper below covers only
        // the outer map.
        structure.put("metadata", _metadata);

        structure.put("publicURL", _publicURL);
        structure.put("downloadURL", _downloadURL);
        structure.put("viewURL", _viewURL);
        structure.put("userId", _userId);

        structure.put("creationDate", _creationDate);
        
        if(_source != null){
            // The source is serialized to JSON text and parsed back, so it lands as a nested
            // structure rather than a string. If either step yields nothing, the source key is
            // left out.
            SERIALIZER.elementToString(_source)
                .map(StringMimeType::getContent)
                .flatMap(stringVO -> JSON.JSON.parse(stringVO).asOptional())
                .ifPresent(parsed -> structure.put("source", parsed));
        }

        return Collections.unmodifiableMap(structure);
    }

    @Override
    public boolean populateFromMap(final Map<String, ?> map) {
        // The parent's result is ignored, and true is always returned.
        super.populateFromMap(map);

        Map<String, Object> parsedMap = (Map<String, Object>) map;
        // Absent string keys fall back to "". A present value of another type throws
        // ClassCastException.
        _mimeType = (String) parsedMap.getOrDefault("mimeType", "");
        _path = (String) parsedMap.getOrDefault("path", "");
        _fileAlias = (String) parsedMap.getOrDefault("fileAlias", "");
        _description = (String) parsedMap.getOrDefault("description", "");
        _remoteType = (String) parsedMap.getOrDefault("remoteType", "");
        _entryID = (String) parsedMap.getOrDefault("entryID", "");

        _publicURL = (String) parsedMap.getOrDefault("publicURL", "");
        _viewURL = (String) parsedMap.getOrDefault("viewURL", "");
        _downloadURL = (String) parsedMap.getOrDefault("downloadURL", "");
        _userId = (String) parsedMap.getOrDefault("userId", "");

        // Only a present key overwrites the date, so a map without it keeps the previous value. A
        // present null throws NullPointerException on unboxing.
        if (parsedMap.containsKey("creationDate")) {
            _creationDate = ((Number) parsedMap.get("creationDate")).longValue();
        }

        if(parsedMap.containsKey("source")){
            // The stored structure is turned back into JSON text and handed to the serializer. If
            // any step comes back empty, get throws NoSuchElementException. Without the key, the
            // previous source is kept.
            _source = JSON.JSON.stringify(parsedMap.get("source"))
                    .asOptional()
                    .map(StringMimeType::ofJSON)
                    .flatMap(SERIALIZER::elementFromString)
                    .get();
        }

        // Copied into a new map, so later set calls do not write into the caller's map.
        _metadata = Maps.newLinkedHashMap((Map<String, Object>) parsedMap.getOrDefault("metadata", Collections.emptyMap()));
        return true;
    }

    // 
    // GETTERS / SETTERS
    // 
    final public String getMimeType() {
        return _mimeType;
    }

    final public RemoteAsset setMimeType(final String mimeType) {
        _mimeType = mimeType;
        return this;
    }

    final public String getPath() {
        return _path;
    }

    final public RemoteAsset setPath(final String path) {
        _path = path;
        return this;
    }

    final public String getFileAlias() {
        return _fileAlias;
    }

    final public RemoteAsset setFileAlias(final String fileAlias) {
        // An alias that Validate.isValid rejects is stored as "" rather than as given.
        _fileAlias = Validate.isValid(new String[]{fileAlias}) ? fileAlias : "";
        return this;
    }

    final public String getDescription() {
        return _description;
    }

    final public RemoteAsset setDescription(final String description) {
        _description = Validate.isValid(new String[]{description}) ? description : "";
        return this;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.ASSET;
    }

    final public String getEntryID() {
        return _entryID;
    }

    final public RemoteAsset setEntryID(final String entryID) {
        _entryID = entryID;
        return this;
    }

    final public String getRemoteType() {
        return _remoteType;
    }

    final public RemoteAsset setRemoteType(final String remoteType) {
        _remoteType = remoteType;
        return this;
    }

    final public String getPublicURL() {
        return _publicURL;
    }

    final public RemoteAsset setPublicURL(final String url) {
        _publicURL = url;
        return this;
    }

    final public String getDownloadURL() {
        return _downloadURL;
    }

    final public RemoteAsset setDownloadURL(final String url) {
        _downloadURL = url;
        return this;
    }

    final public String getViewURL() {
        return _viewURL;
    }

    final public RemoteAsset setViewURL(final String url) {
        _viewURL = url;
        return this;
    }

    final public String getUserId() {
        return _userId;
    }

    final public RemoteAsset setUserId(final String userId) {
        _userId = userId;
        return this;
    }

    final public Date getCreationDate() {
        // A new Date is built on each call from the stored milliseconds, so changing the returned
        // Date does not affect this asset.
        return new Date(_creationDate);
    }

    final public RemoteAsset setCreationDate(final Date creationDate) {
        // Only the milliseconds are kept, and a null date throws NullPointerException.
        _creationDate = creationDate.getTime();
        return this;
    }

    public Optional get(final String key) {
        // Empty both when the key is absent and when it maps to null.
        return Optional.ofNullable(_metadata.get(key));
    }

    final public RemoteAsset set(final String key, final Object value) {
        _metadata.put(key, value);
        return this;
    }
    
    final public Object getSource(){
        return _source;
    }
    
    final public RemoteAsset setSource(final Object source){
        _source = source;
        return this;
    }
    
}
