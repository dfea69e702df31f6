package cattura.agents.configuration.model.vos.publish;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Configuration of one publisher: its id, the publisher id, insertion-ordered properties, and the
 * ingestion specifiers it consumes. Equality and hashing cover all four fields.
 */
public class PublishPlatformConfiguration {
    /**
     * A {@link PublishPlatformConfiguration} with default values.
     */
    public static final PublishPlatformConfiguration OPTION = new PublishPlatformConfiguration("option");

    /**
     * Provides valid ingestion specification values.
     */
    public static final class Ingest {
        /**
         * The {@value} ingestion specifier indicates the publisher must receive all its inputs before it
         * can run.
         */
        public static final String REQUIRED = "*";
        /**
         * The {@value} ingestion specifier indicates the publisher must receive all assets from all elements
         * before it can run.
         */
        public static final String ALL = "all";
        /**
         * The {@value} ingestion specifier indicates the publisher does not need any asset-specific inputs,
         * yet also needs a media asset in order to run.
         */
        public static final String PRIMARY = "primary";
        /**
         * Ends with a colon, unlike the complete specifiers documented around it, such as SOURCES.
         */
        public static final String SOURCE = "source:";
        /**
         * The {@value} ingestion specifier indicates the publisher must receive all {@code source} assets
         * from all elements before it can run.
         */
        public static final String SOURCES = "sources";
        /**
         * The {@value} ingestion specifier indicates the publisher must receive all {@code metadata} assets
         * from all elements before it can run.
         */
        public static final String METADATA = "metadata";
        public static final String TOC = "toc:";
        /**
         * The {@value} ingestion specifier indicates the publisher must receive all {@code toc} assets from
         * all elements before it can run.
         */
        public static final String TOCS = "tocs";
        /**
         * The {@value} ingestion specifier indicates the publisher must receive the speaker data from the
         * input media package.
         */
        public static final String SPEAKER = "speaker";
        /**
         * The {@value} ingestion specifier indicates the publisher should receive all files required for the
         * asset.
         */
        public static final String FILES = "files";

        private Ingest() {
            /* Statics only */
        }
    }

    private String _id;
    private String _platformID;
    private Map<String, Object> _props = Maps.newLinkedHashMap();
    /**
     * Defaults to the single specifier "all", matching Ingest.ALL. The list is immutable, so
     * replace it through setIngests rather than by changing what getIngests returns.
     */
    private List<String> _consumes = ImmutableList.of("all");

    public PublishPlatformConfiguration() {
    }

    /**
     * Id and publisher id start out equal; setId can make them differ later.
     */
    public PublishPlatformConfiguration(String platformId) {
        _id = platformId;
        _platformID = platformId;
    }

    /**
     * The delegated constructor sets both ids to the source's publisher id, so setId must follow
     * to restore the source's own id. Ingests and properties go through the setters, so no
     * collection is shared with the source, though property values are.
     */
    public PublishPlatformConfiguration(PublishPlatformConfiguration config) {
        this(config.getPublisherID());
        setId(config.getId());
        setPublisherID(config.getPublisherID());
        setIngests(config.getIngests());
        setConfig(config.getConfig());
    }

    public String getPublisherID() {
        return _platformID;
    }

    public void setPublisherID(String platformId) {
        _platformID = platformId;
    }

    public List<String> getIngests() {
        return _consumes;
    }

    /**
     * Takes an immutable copy, so later changes to the argument are not seen. A null list or a
     * null element throws NullPointerException.
     */
    public void setIngests(List<String> consumes) {
        _consumes = ImmutableList.copyOf(consumes);
    }

    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    /**
     * Copies into a new LinkedHashMap, keeping the argument's iteration order and isolating this
     * instance from later changes to it.
     */
    public void setConfig(Map<String, Object> config) {
        _props = Maps.newLinkedHashMap(config);
    }

    /**
     * Returns a read-only snapshot; later set calls do not show through it.
     */
    public Map<String, Object> getConfig() {
        return Collections.unmodifiableMap(Maps.newLinkedHashMap(_props));
    }

    public void set(String key, Object value) {
        _props.put(key, value);
    }

    /**
     * A key mapped to null and a missing key both give an empty Optional.
     */
    public Optional<?> get(String key) {
        return _props.containsKey(key) ? Optional.ofNullable(_props.get(key)) : Optional.empty();
    }

    @Override
    @SuppressWarnings("CheckStyle")
    public String toString() {
        return "PublishPlatformConfiguration(_id=" + this.getId() + ", _platformID=" + this._platformID
                +
                ", _props=" +
                this._props + ", _consumes=" + this._consumes + ")";
    }

    @Override
    @SuppressWarnings("CheckStyle")
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PublishPlatformConfiguration)) {
            return false;
        }
        final PublishPlatformConfiguration other = (PublishPlatformConfiguration) o;
        // The canEqual check lets a subclass that overrides it refuse equality with plain
        // instances, keeping equals symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$_id = this.getId();
        final Object other$_id = other.getId();
        if (this$_id == null ? other$_id != null : !this$_id.equals(other$_id)) {
            return false;
        }
        final Object this$_platformID = this._platformID;
        final Object other$_platformID = other._platformID;
        if (this$_platformID == null ? other$_platformID != null : !this$_platformID.equals(other$_platformID)) {
            return false;
        }
        final Object this$_props = this._props;
        final Object other$_props = other._props;
        // Properties compare as maps, so insertion order affects toString but not equality.
        if (this$_props == null ? other$_props != null : !this$_props.equals(other$_props)) {
            return false;
        }
        final Object this$_consumes = this._consumes;
        final Object other$_consumes = other._consumes;
        return this$_consumes == null ? other$_consumes == null : this$_consumes.equals(other$_consumes);
    }

    @SuppressWarnings("CheckStyle")
    protected boolean canEqual(final Object other) {
        return other instanceof PublishPlatformConfiguration;
    }

    @Override
    @SuppressWarnings("CheckStyle")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $_id = this.getId();
        result = result * PRIME + ($_id == null ? 43 : $_id.hashCode());
        final Object $_platformID = this._platformID;
        result = result * PRIME + ($_platformID == null ? 43 : $_platformID.hashCode());
        final Object $_props = this._props;
        result = result * PRIME + ($_props == null ? 43 : $_props.hashCode());
        final Object $_consumes = this._consumes;
        result = result * PRIME + ($_consumes == null ? 43 : $_consumes.hashCode());
        return result;
    }
}
