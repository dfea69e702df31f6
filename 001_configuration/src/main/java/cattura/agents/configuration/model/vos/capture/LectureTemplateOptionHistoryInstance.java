/*
 * Stores one persisted snapshot of option data as an ORMLite row, with a key, a millisecond
 * timestamp and a hash string derived from both. Every setData variant ends in the Map variant,
 * which wraps the map and recomputes the hash. The key must therefore be set first: rehash calls
 * hashCode on it and throws NullPointerException while it is null. The configuration variant sets
 * the key from the publisher ID itself before delegating.
 */
package cattura.agents.configuration.model.vos.capture;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.utilities.ConfigUtilities;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;
import cattura.utils.parsing.JSON;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

@DatabaseTable(tableName = "LectureTemplateOptionHistoryInstance")
@ToString
@EqualsAndHashCode
public class LectureTemplateOptionHistoryInstance {

	private static final JSON JSON = new JSON.Default();

	/**
	 * getData wraps this field directly, so it throws until setData runs or a row is loaded.
	 */
	@DatabaseField(columnName = "instance", persisterClass=ORMProxy.JSONPersister.class, defaultValue = "{}")
	private Map<String, Object> _instance;
	@DatabaseField(columnName = "name")
	private String _name;
	@DatabaseField(columnName = "hash")
	@Getter
	private String _hash;
	@DatabaseField(columnName = "tstamp")
	private long _tstamp;

	public LectureTemplateOptionHistoryInstance() {
		this.setTime(new Date());
	}

	public Map<String, Object> getData() {
		return Collections.unmodifiableMap(this._instance);
	}

	public long getTime() {
		return this._tstamp;
	}

	public void setTime(final Date time) {
		this._tstamp = time.getTime();
	}

	public void setKey(final String name) {
		this._name = name;
	}

	public String getKey() {
		return this._name;
	}

	public Date getDate() {
		return new Date(this._tstamp);
	}

	public void setData(final Map<String, Object> data) {
		// This is a read-only view, not a copy: later changes to the caller's map show through
		// without a new hash.
		this._instance = Collections.unmodifiableMap(data);
		this.rehash();
	}

	public void setData(final Properties data) {
		final Map<String, Object> instance = new LinkedHashMap<String, Object>();
		for (final String key : data.stringPropertyNames()) {
			instance.put(key, data.getProperty(key));
		}
		this.setData(instance);
	}

	public void setData(final PublishPlatformConfiguration configuration) {
		// The key is assigned before delegating so that rehash, reached through setData(Map), sees
		// the publisher ID.
		this._name = configuration.getPublisherID();
		this.setData(ConfigUtilities.mapToProperties(configuration.getConfig()));
	}

	// Derives the hash from the key and the JSON form of the stored data
	private void rehash() {
		// For example, a key hash of 2 and a JSON hash of 4 give 2*10.5 + 4*12.25 = 70.0, stored
		// as "70.0".
		this._hash = String.valueOf((this._name.hashCode() * 10.5) + (JSON.stringify(this._instance).getOrRethrow().hashCode() * 12.25));
	}

}
