/*
 * Defines a settings contract that reads and writes values by string key, with typed getters that
 * fetch the raw value through get and convert it with the conversions in Utils. The
 * implementations keep values in an insertion-ordered map, in a JSON or properties file rewritten
 * after each successful change, in parsed command-line arguments, in bound getter/setter pairs, or
 * in Java Preferences. Aggregate routes each key to the component that owns it, Unmodifiable wraps
 * another instance and refuses writes, and Empty holds nothing. Most mutating implementations run
 * every callback registered with onUpdate after a change, passing the changed settings instance.
 */
package cattura.utils.settings;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;

/**
 * 		Generic settings interface
 * 	Provides strongly-typed access to setting values by a string keys.
 * 
 */
public interface Settings {
	
	/**
	 * Shared instance with no keys that refuses every write and never calls callbacks.
	 */
	public static final Settings EMPTY = new Empty();
	
	/**
	 * 		Returns names of all settings available
	 */
	public List<String> keys();
	
	/**
	 * @return Returns true if it's possible to set some settings to values not known at the configuration time
	 */
	public boolean isWritable();

	/**
	 * @return true if the value was stored, false otherwise
	 */
	public boolean set(String key, Object value);
	
	public boolean unset(String key);

	/////////////////////////////////////////////////////////////////////////////////////
	// Getters
	
	/**
	 * 		Returns the value under the given key
	 */
	public Optional<Object> get(String key);
	
	public default <T> Optional<T> getAs(String key, Class<T> type) {
		// The conversion runs only when a value is present, so an absent key gives empty without
		// calling objectAsType.
		return Settings.Utils.flatMap(get(key), value -> Settings.Utils.objectAsType(value, type));
	}

	/**
	 * 		Returns a textual value (with casting to textual representation if needed) under the given key
	 */
	public default Optional<String> getString(String key) {
		// Any stored value is turned into text with toString, so a present key never gives empty
		// here.
		return get(key).map(Object::toString);
	}

	/**
	 * 		Returns an integer value (with attempted conversion if possible) under the given key
	 */
	public default Optional<Integer> getInteger(String key) {
		// Numbers are narrowed with intValue and strings are parsed, so a Double 3.7 gives 3 while
		// the string "3.7" gives empty because Integer.parseInt rejects it.
		return get(key).flatMap(Settings.Utils::objectToInteger);
	}

	/**
	 * 		Returns a double value (with attempted conversion if possible) under the given key
	 */
	public default Optional<Double> getDouble(String key) {
		return get(key).flatMap(Settings.Utils::objectToDouble);
	}

	/**
	 * 		Returns a long integer value (with attempted conversion if possible) under the given key
	 */
	public default Optional<Long> getLong(String key) {
		return get(key).flatMap(Settings.Utils::objectToLong);
	}

	/**
	 * 		Returns a boolean value (with attempted conversion if possible) under the given key<br>
	 * 	"false" and "0" return false, a collection returns whether it is non-empty, any other runtime object returns true
	 */
	public default Optional<Boolean> getBoolean(String key) {
		// Matching ignores case, so "FALSE" gives false, while any other text, such as "no", gives
		// true.
		return get(key).flatMap(Settings.Utils::objectToBoolean);
	}

	/**
	 * 		Returns a view of this settings as a map<br>
	 * 	Any modifications to the map object returned should strive not to affect the backing data-structure, therefore<br>
	 * returned map should be considered as immutable copy of the data
	 */
	public Map<String, ?> toMap();
	
	/**
	 * 		Registers a callback function to be notified when settings are updated with new values of a key/keys
	 */
	public void onUpdate(Consumer<Settings> updated);
	
	/**
	 * 		Sets all the keys in this settings to values in incoming map, unsetting keys absent from it
	 */
	public default boolean set(Map<String, ?> values) {
		// Keys missing from the incoming map are removed before the new values are written, so a
		// key present in both keeps its new value; each single set or unset may call the callbacks
		// itself, and the result is true whatever those calls return.
		keys().stream().filter(key -> !values.containsKey(key)).forEach(this::unset);
		values.forEach(this::set);
		return true;
	}
	
	/**
	 * No-op implementation: no keys, every write refused, callbacks ignored.
	 */
	public static class Empty implements Settings {

		@Override public List<String> keys() { return Collections.EMPTY_LIST; }
		@Override public boolean isWritable() { return false; }
		@Override public boolean set(String key, Object value) { return false; }
		@Override public Optional<Object> get(String key) { return Optional.empty(); }
		@Override public boolean unset(String key) { return false; }
		@Override public Map<String, ?> toMap() { return Collections.EMPTY_MAP; }
		@Override public void onUpdate(Consumer<Settings> updated) { }
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Utility base implementations
	
	/**
	 * 	Default settings implementation to be extended by other settings-like classes.<br>
	 * Backed up entirely by LinkedHashMap
	 */
	public static class Default implements Settings {
		/**
		 * Copy-on-write set, so notification iterates a snapshot and a callback may register
		 * another one while callbacks are running; the same consumer object is stored only once.
		 */
		private final Set<Consumer<Settings>> _callbacks = Sets.newCopyOnWriteArraySet();
		/**
		 * LinkedHashMap keeps first-insertion order for keys() and toMap; putting an existing key
		 * again replaces its value but keeps its position.
		 */
		private final Map<String, Object> _map = Maps.newLinkedHashMap();

		/**
		 * Copies the initial values through set(Map), which drops null values; no callbacks exist
		 * yet, so none are called.
		 */
		public Default(Map<String, ?> map) {
			this();
			set(map);
		}
		public Default() {}

		/**
		 * Returns a copy, so callers may unset keys while iterating over the result.
		 */
		public List<String> keys() { return ImmutableList.copyOf(getBackingMap().keySet()); }
		public boolean isWritable() { return true; }
		
		public boolean set(String key, Object value) {
			// A null value means removal, which keeps nulls out of the map; the result is then
			// unset's, false when the key was absent.
			if (value == null) return unset(key);
			Map<String, Object> map = getBackingMap();
			map.put(key, value);
			// Callbacks run on every put, even when the new value equals the old one.
			_callbacks.forEach(callback -> callback.accept(this));
			return true;
		}
		public Optional<Object> get(String key) {
			Map<String, ?> map = getBackingMap();
			// Because nulls are never stored, empty here always means the key is absent.
			return Optional.ofNullable(map.get(key));
		}
		/**
		 * Callbacks run only when a key was actually removed.
		 */
		public boolean unset(String key) {
			Map<String, ?> map = getBackingMap();
			if (map.containsKey(key)) {
				map.remove(key);
				_callbacks.forEach(callback -> callback.accept(this));
				return true;
			} else return false;
		}
		/**
		 * Snapshot copy; Guava's ImmutableMap rejects null values, which the no-null rule of set
		 * keeps from happening.
		 */
		public Map<String, ?> toMap() { return ImmutableMap.copyOf(getBackingMap()); }
		public void onUpdate(Consumer<Settings> updated) { _callbacks.add(updated); }
		/**
		 * 		Replaces all values at once, skipping null values and notifying callbacks a single time
		 */
		@Override public boolean set(Map<String, ?> values) {
			// Unlike the interface default, the map is cleared and refilled directly, so the
			// callbacks run once even when the incoming map is empty.
			Map<String, Object> map = getBackingMap();
			map.clear();
			// Null values are skipped to keep the same no-null rule that the single-key set keeps.
			values.entrySet().stream().filter(e -> e.getValue() != null).forEach(e -> map.put(e.getKey(), e.getValue()));
			_callbacks.forEach(callback -> callback.accept(this));
			return true;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Internal
		
		protected Map<String, Object> getBackingMap() { return _map; }
		
	}
	
	/**
	 * 		Allows for fallbacking from one settings to another
	 */
	public static class Aggregate implements Settings {
		/**
		 * Callbacks of the aggregate itself, called after writes made through it.
		 */
		private final Set<Consumer<Settings>> _callbacks = Sets.newCopyOnWriteArraySet();
		/**
		 * Components in the order added; searches for a new key's home run from the last added
		 * back to the first.
		 */
		private final List<Settings> _components = Lists.newArrayList();
		/**
		 * Owner of each key; get and the typed getters consult only this owner, never another
		 * component holding the same key.
		 */
		private final Map<String, Settings> _map = Maps.newLinkedHashMap();

		/**
		 * Lists only keys that have an owner.
		 */
		public List<String> keys() { return ImmutableList.copyOf(_map.keySet()); }
		public boolean isWritable() { return true; }
		
		public boolean set(String key, Object value) {
			if (_map.containsKey(key)) {
				// An owned key always goes to its owner; if the owner refuses, for example
				// Arguments, the result is false and no other component is tried.
				if (!_map.get(key).set(key, value)) return false;
				_callbacks.forEach(c -> c.accept(this));
				return true;
			} else {
				// For an unowned key, writable components are tried from the last added back to
				// the first; with components [A, B] both writable, B gets the first chance, and
				// the first one that accepts becomes the owner.
				for(Settings settings : Lists.reverse(_components)) {
					if (settings.isWritable()) {
						boolean result = settings.set(key, value);
						if (result) {
							_map.put(key, settings);
							_callbacks.forEach(c -> c.accept(this));
							return true;
						}
					}
				}
			}
			return false;
		}
		public boolean unset(String key) {
			// An owned key is removed from its owner and loses its owner entry, and the result is
			// true whatever the owner's unset returned.
			if (_map.containsKey(key)) {
				_map.get(key).unset(key);
				_map.remove(key);
				_callbacks.forEach(c -> c.accept(this));
				return true;
			} else {
				// Unowned keys are offered to writable components newest first, and the first
				// successful removal ends the search.
				for(Settings settings : Lists.reverse(_components)) {
					if (settings.isWritable()) {
						boolean result = settings.unset(key);
						if (result) {
							_callbacks.forEach(c -> c.accept(this));
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Absent ownership means empty even if some component could answer.
		 */
		public Optional<Object> get(String key) { return _map.containsKey(key) ? _map.get(key).get(key) : Optional.empty(); }
		/**
		 * 		Delegates the conversion directly to the component owning the key
		 */
		@Override public <T> Optional<T> getAs(String key, Class<T> type) { return _map.containsKey(key) ? _map.get(key).<T>getAs(key, type) : Optional.empty(); }
		/**
		 * Typed reads go to the owner's own getter, so an owner such as Preferences applies its
		 * own parsing instead of the default conversion of the raw value.
		 */
		@Override public Optional<String> getString(String key) { return _map.containsKey(key) ? _map.get(key).getString(key) : Optional.empty(); }
		@Override public Optional<Integer> getInteger(String key) { return _map.containsKey(key) ? _map.get(key).getInteger(key) : Optional.empty(); }
		@Override public Optional<Double> getDouble(String key) { return _map.containsKey(key) ? _map.get(key).getDouble(key) : Optional.empty(); }
		@Override public Optional<Long> getLong(String key) { return _map.containsKey(key) ? _map.get(key).getLong(key) : Optional.empty(); }
		@Override public Optional<Boolean> getBoolean(String key) { return _map.containsKey(key) ? _map.get(key).getBoolean(key) : Optional.empty(); }

		/**
		 * Components are merged in add order, so later ones overwrite earlier ones: A {x:1} then B
		 * {x:2} gives x=2.
		 */
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (Settings settings : _components)
				map.putAll(settings.toMap());
			// Read-only view over a fresh copy; later changes in components don't show through it.
			return Collections.unmodifiableMap(map);
		}
		
		public void onUpdate(Consumer<Settings> updated) { _callbacks.add(updated); }

		/**
		 * Keys listed at add time are claimed by the new component even if an earlier one owned
		 * them, while the listener claims keys that appear later only when they have no owner yet.
		 */
		public void add(Settings settings) {
			_components.add(settings);
			for(String key : settings.keys())
				_map.put(key, settings);
			// This listener only records ownership; it doesn't call the aggregate's own callbacks.
			settings.onUpdate(updated -> {
				for (String key : updated.keys())
					if (!_map.containsKey(key))
						_map.put(key, settings);
			});
		}
		
	}
	
	/**
	 * 		Mutable in-memory/on-disk serialized settings provider based on JSON.
	 */
	public static class JSONFile extends Settings.Default {
		/**
		 * Backing file, read once in the constructor and rewritten in full after each successful
		 * change.
		 */
		private final File _file;
		
		public JSONFile(File file) { 
			_file = file;
			
			// load writes entries through Default's set, bypassing this class's overrides, so
			// reading the file doesn't write it back.
			load();
		}

		/**
		 * Reflects file permission at call time; set and unset don't check it and still try to
		 * save.
		 */
		@Override public boolean isWritable() { return _file.canWrite(); }
		
		/**
		 * The file is written only when a key was actually removed.
		 */
		@Override public boolean unset(String key) {
			boolean result = super.unset(key);
			if (result)
				save();
			return result;
		}
		
		/**
		 * Default's map replacement always returns true, so this always rewrites the file.
		 */
		@Override public boolean set(Map<String, ?> values) {
			boolean result = super.set(values);
			if (result)
				save();
			return result;
		}
		
		/**
		 * A null value reaches this class's unset through Default's set, which saves on its own
		 * before this method saves.
		 */
		@Override public boolean set(String key, Object value) {
			boolean result = super.set(key, value);
			if (result)
				save();
			return result;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Internal
		
		@SuppressWarnings("unchecked")
		protected void load() {
			// A missing file is created, along with missing parent directories, so a new path
			// starts as an empty settings file.
			try {
				if (!_file.exists()) {
					File parent = _file.getParentFile();
					if (parent != null && !parent.exists())
						parent.mkdirs();
					_file.createNewFile();
				}
				
				String fileContents = Files.toString(_file, Charsets.UTF_8);
				// A freshly created file is empty, so parsing is skipped and no entries are
				// loaded.
				Map<String, Object> contents = !fileContents.isEmpty() ? JSON.JSON.parse(fileContents, Map.class).getOrRethrow() : Collections.EMPTY_MAP;
				for (Map.Entry<String, Object> entry : contents.entrySet())
					super.set(entry.getKey(), entry.getValue());
			} catch (IOException exception) {
				// IOException is wrapped unchecked, so the constructor declares no checked
				// exception.
				throw new RuntimeException(exception);
			}
		}
		protected void save() {
			try {
				// Serializes the whole snapshot from toMap and overwrites the file with it; an
				// IOException becomes an IllegalStateException.
				Files.write(JSON.JSON.stringify(toMap()).getOrRethrow(), _file, Charsets.UTF_8);
			} catch (IOException e) { throw new IllegalStateException(e.getLocalizedMessage(), e); }
		}

	}
	
	/**
	 * 		Mutable in-memory/on-disk serialized settings provider based on a properties file.
	 */
	public static class PropertiesFile extends Settings.Default {
		/**
		 * Backing properties file, read in the constructor and rewritten in full after each
		 * successful change.
		 */
		private final File _file;
		
		public PropertiesFile(File file) { 
			_file = file;
			
			// As in JSONFile, loading goes through Default's set, so reading doesn't trigger a
			// save.
			load();
		}

		/**
		 * Based on file permission at call time; writes still update memory and try to save.
		 */
		@Override public boolean isWritable() { return _file.canWrite(); }
		
		@Override public boolean set(String key, Object value) {
			boolean result = super.set(key, value);
			if (result)
				save();
			return result;
		}

		@Override public boolean unset(String key) {
			boolean result = super.unset(key);
			if (result)
				save();
			return result;
		}
		
		@Override public boolean set(Map<String, ?> values) {
			boolean result = super.set(values);
			if (result)
				save();
			return result;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Internal
		
		protected void load() {
			try {
				if (!_file.exists()) {
					File parent = _file.getParentFile();
					if (parent != null && !parent.exists())
						parent.mkdirs();
					_file.createNewFile();
				}
				
				// Properties hold only text, so every loaded value is a String and typed getters
				// convert it on read.
				final Properties properties = new Properties();
				
				try (FileReader reader = new FileReader(_file)) {
					properties.load(reader);
				}
				
				// Each loaded entry goes through Default's set, bypassing this class's overrides,
				// so loading writes nothing back.
				for (String key : properties.stringPropertyNames())
					super.set(key, properties.getProperty(key));
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}
		/**
		 * Each value is written through getString, so non-text values are stored as their toString
		 * text; set("port", 8080) saves port=8080, which reloads as "8080", and getInteger still
		 * returns 8080.
		 */
		protected void save() {
			Writer writer = null;
			
			try {
				final Properties properties = new Properties();
				
				// getString has a value for every listed key because the backing map never holds
				// null.
				for (String key : keys())
					properties.setProperty(key, getString(key).get());
				
				writer = new FileWriter(_file);
				// The empty string is passed as the comment for the header that Properties.store
				// writes.
				properties.store(writer, "");
				writer.close();
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			} finally {
				// The finally block closes the writer if writing failed before the explicit close;
				// closing it again after success has no effect under the Closeable contract.
				try {
					if (writer != null)
						writer.close();
				} catch (IOException exception) {
					throw new RuntimeException(exception);
				}
			}
		}

	}
	
	/**
	 * 		Command-line arguments provider
	 * <br>
	 *	Supported patterns are
	 * <br> <code>--key value</code>
	 * <br> <code>--key=value</code>
	 * <br> <code>--key:value</code>
	 */
	public static class Arguments extends Settings.Default {
		/**
		 * Only arguments that start with this prefix can name a key.
		 */
		private static final String PREFIX = "--";
		/**
		 * Regex character class matching '=', ':' and also a literal '|', so --key|value splits
		 * too.
		 */
		private static final String SEPARATOR_PATTERN = "[=|:]";

		/**
		 * Worked trace: ["--a", "1", "--b=2", "x", "--c"] gives a=1 and b=2; "x" is skipped
		 * because no key is pending and it has no prefix, and the trailing "--c" is dropped since
		 * no value follows it.
		 */
		public Arguments(String... args) {
			String key = null;
			for(String arg : args) {
				if (key != null) {
					// The argument after a bare key is always taken as its value, even if it
					// starts with the prefix: ["--v", "--w=1"] gives v="--w=1".
					super.set(key, arg); key = null;
				} else if (arg.startsWith(PREFIX)) {
					// A split limit of 2 keeps later separators in the value: "--url=a=b" gives
					// key url with value "a=b".
					String[] bits = arg.substring(PREFIX.length()).split(SEPARATOR_PATTERN, 2);
					if (bits.length > 1)
						super.set(bits[0], bits[1]);
					else
						key = bits[0]; // will wait for a value
				}
			}
		}
		
		/**
		 * Read-only after construction: each write method returns false, so values come only from
		 * the parsed arguments.
		 */
		@Override public boolean isWritable() { return false; }
		@Override public boolean set(String key, Object value) { return false; }
		@Override public boolean unset(String key) { return false; }
		@Override public boolean set(Map<String, ?> values) { return false; }
		
	}

	/**
	 * Exposes values held by external objects: keys exist only through bind, and reads and writes
	 * go through each Binding's getValue and setValue.
	 */
	public static class Bindings implements Settings {
		private final Set<Consumer<Settings>> _callbacks = Sets.newCopyOnWriteArraySet();
		private final Map<String, Binding<?>> _map = Maps.newLinkedHashMap();

		public List<String> keys() { return ImmutableList.copyOf(_map.keySet()); }
		public boolean isWritable() { return true; }
		
		public boolean set(String key, Object value) {
			// Unknown keys are refused; known ones get the raw value with no conversion, and then
			// the callbacks run.
			if (!_map.containsKey(key)) return false;
			_map.get(key).setValue(value);
			_callbacks.forEach(c -> c.accept(this));
			return true;
		}
		public Optional<Object> get(String key) {
			if (!_map.containsKey(key)) return Optional.empty();
			// A binding that returns null reads as absent.
			return Optional.ofNullable(_map.get(key).getValue());
		}
		/**
		 * Bound keys can't be removed, so this always returns false.
		 */
		public boolean unset(String key) { return false; }

		/**
		 * Bindings whose value is null are left out of the map.
		 */
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (String key : keys())
				get(key).ifPresent(value -> map.put(key, value));
			return Collections.unmodifiableMap(map);
		}
		
		public void onUpdate(Consumer<Settings> updated) { _callbacks.add(updated); }

		/**
		 * Rebinding a key replaces its binding and keeps its position; no callbacks run.
		 */
		public void bind(String key, Binding binding) { _map.put(key, binding); }
		
		public static interface Binding<V> {
			public void setValue(Object object);
			public V getValue();
		}
		
	}
	
	/**
	 * 		Settings provider interfaced towards {@link java.util.prefs.Preferences}
	 */
	public static class Preferences implements Settings {
		private final java.util.prefs.Preferences _preferences;
		private final Set<Consumer<Settings>> _callbacks = Sets.newCopyOnWriteArraySet();

		public Preferences(java.util.prefs.Preferences preferences) {
			_preferences = preferences;
		}

		public List<String> keys() {
			// BackingStoreException is wrapped unchecked.
			try { return Arrays.asList(_preferences.keys()); } catch (BackingStoreException exception) { throw new IllegalStateException(exception); }
		}
		
		public boolean isWritable() { return true; }
		
		public boolean set(String key, Object value) {
			// Integer, Double, Long, Float and Boolean use typed puts, while anything else is
			// stored via String.valueOf, so a null value is stored as the text "null" instead of
			// removing the key.
			if (value instanceof Integer) _preferences.putInt(key, (Integer)value); else if (value instanceof Double) _preferences.putDouble(key, (Double)value);
			else if (value instanceof Long) _preferences.putLong(key, ((Long)value).longValue()); else if (value instanceof Float) _preferences.putFloat(key, ((Float)value).floatValue());
			else if (value instanceof Boolean) _preferences.putBoolean(key, ((Boolean)value).booleanValue());
			else _preferences.put(key, String.valueOf(value));
			// Callbacks always run and the result is always true.
			_callbacks.forEach(c -> c.accept(this));
			return true;
		}
		public boolean unset(String key) {
			// A null lookup with a null default means the key is absent, so nothing changes and no
			// callback runs.
			if (_preferences.get(key, null) == null) return false;
			_preferences.remove(key);
			_callbacks.forEach(c -> c.accept(this));
			return true;
		}

		/**
		 * Preferences keep text, so this returns a String even for values written with putInt or
		 * putDouble.
		 */
		public Optional<Object> get(String key) { return Optional.ofNullable(_preferences.get(key, null)); }
		/**
		 * keys() is fetched from the store on every call; the stored text is then converted by
		 * objectAsType.
		 */
		public <T> Optional<T> getAs(String key, Class<T> type) { return keys().contains(key) ? Settings.Utils.<T>objectAsType(_preferences.get(key, ""), type) : Optional.empty(); }
		@Override public Optional<String> getString(String key) { return Optional.ofNullable(_preferences.get(key, null)); }
		/**
		 * The fallback -1 is returned only when the key exists but its text doesn't parse, so
		 * "abc" gives -1, not empty; the double, long and boolean getters follow the same pattern.
		 */
		@Override public Optional<Integer> getInteger(String key) { return keys().contains(key) ? Optional.ofNullable(Integer.valueOf(_preferences.getInt(key, -1))) : Optional.empty(); }
		@Override public Optional<Double> getDouble(String key) { return keys().contains(key) ? Optional.ofNullable(Double.valueOf(_preferences.getDouble(key, -1.0d))) : Optional.empty(); }
		@Override public Optional<Long> getLong(String key) { return keys().contains(key) ? Optional.ofNullable(Long.valueOf(_preferences.getLong(key, -1L))) : Optional.empty(); }
		/**
		 * Preferences accept only "true" or "false", ignoring case, so "yes" gives false here
		 * while objectToBoolean would give true.
		 */
		@Override public Optional<Boolean> getBoolean(String key) { return keys().contains(key) ? Optional.ofNullable(Boolean.valueOf(_preferences.getBoolean(key, false))) : Optional.empty(); }

		/**
		 * Values are the stored text, not typed objects.
		 */
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (String key : keys())
				map.put(key, _preferences.get(key, null));
			return Collections.unmodifiableMap(map);
		}
		
		public void onUpdate(Consumer<Settings> updated) { _callbacks.add(updated); }
		
	}
	
	/**
	 * 		Adapter for forcing immutability on settings instances
	 */
	public static class Unmodifiable implements Settings {
		/**
		 * Wrapped instance; reads and callback registration pass through, and writes stop here.
		 */
		private final Settings _delegate;

		/**
		 * No copy is made, so changes made directly on the delegate remain visible through this
		 * wrapper.
		 */
		public Unmodifiable(Settings delegate) { _delegate = delegate; }

		/////////////////////////////////////////////////////////////////////////////////////
		// Unmodifying (fixation)

		@Override public boolean isWritable() { return false; }
		/**
		 * Writes are refused with false and don't reach the delegate.
		 */
		@Override public boolean set(String key, Object value) { return false; }
		@Override public boolean unset(String key) { return false; }

		/////////////////////////////////////////////////////////////////////////////////////
		// Delegation
		
		@Override public List<String> keys() { return _delegate.keys(); }
		/**
		 * Reads, including typed conversions, use the delegate's own logic unchanged.
		 */
		@Override public Optional<Object> get(String key) { return _delegate.get(key); }
		@Override public <T> Optional<T> getAs(String key, Class<T> type) { return _delegate.getAs(key, type); }
		@Override public Optional<String> getString(String key) { return _delegate.getString(key); }
		@Override public Optional<Integer> getInteger(String key) { return _delegate.getInteger(key); }
		@Override public Optional<Double> getDouble(String key) { return _delegate.getDouble(key); }
		@Override public Optional<Long> getLong(String key) { return _delegate.getLong(key); }
		@Override public Optional<Boolean> getBoolean(String key) { return _delegate.getBoolean(key); }
		@Override public Map<String, ?> toMap() { return _delegate.toMap(); }
		/**
		 * Callbacks are registered on the delegate, so they still run when the delegate is changed
		 * directly.
		 */
		@Override public void onUpdate(Consumer<Settings> updated) { _delegate.onUpdate(updated); }

	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Utilities
	
	public static class Utils {
		/**
		 * Other Number types are narrowed with intValue, so a Long of 4294967301 gives 5; text
		 * goes through Integer.parseInt and failures give empty.
		 */
		public static Optional<Integer> objectToInteger(Object object) {
			if (object instanceof Integer) return Optional.of((Integer)object);
			else if (object instanceof Number) return Optional.of(((Number)object).intValue());
			else if (object instanceof String) {
				try {
					return Optional.of(Integer.parseInt((String)object));
				} catch (NumberFormatException nfe) { return Optional.empty(); }
			} else return Optional.empty();
		}
		/**
		 * Text is parsed with Double.parseDouble, so "1e3" gives 1000.0.
		 */
		public static Optional<Double> objectToDouble(Object object) {
			if (object instanceof Double) return Optional.of((Double)object);
			else if (object instanceof Number) return Optional.of(((Number)object).doubleValue());
			else if (object instanceof String) {
				try {
					return Optional.of(Double.parseDouble((String)object));
				} catch (NumberFormatException nfe) { return Optional.empty(); }
			} else return Optional.empty();
		}
		/**
		 * Other Number types are truncated by longValue, so a Double 3.9 gives 3, while the text
		 * "3.9" fails Long.parseLong and gives empty.
		 */
		public static Optional<Long> objectToLong(Object object) {
			if (object instanceof Long) return Optional.of((Long)object);
			else if (object instanceof Number) return Optional.of(((Number)object).longValue());
			else if (object instanceof String) {
				try {
					return Optional.of(Long.parseLong((String)object));
				} catch (NumberFormatException nfe) { return Optional.empty(); }
			} else return Optional.empty();
		}
		/**
		 * Numbers are tested after intValue, so 0.5 and a Long of 4294967296 both give false; null
		 * gives false and any other object gives true.
		 */
		public static Optional<Boolean> objectToBoolean(Object object) {
			if (object instanceof Boolean) return Optional.of((Boolean)object);
			else if (object instanceof Number) return Optional.of(((Number)object).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
			else if (object instanceof String) {
				String string = (String)object;
				return Optional.of(string.equalsIgnoreCase("false") || string.equalsIgnoreCase("0") ? Boolean.FALSE : Boolean.TRUE);
			}
			else if (object instanceof Collection) return Optional.of(((Collection<?>)object).isEmpty() ? Boolean.FALSE : Boolean.TRUE);
			else return Optional.of(object == null ? Boolean.FALSE : Boolean.TRUE);
		}
		/**
		 * Checks run in order: null, already the target type, collection targets, Boolean,
		 * Integer, enum, then JSON parsing of text; other conversions give empty, so Long or
		 * Double targets resolve only when the value already has that type or its text parses as
		 * JSON to it.
		 */
		@SuppressWarnings("unchecked")
		public static <T> Optional<T> objectAsType(Object object, Class<T> type) {
			if (object == null) return Optional.empty();
			else if (type.isAssignableFrom(object.getClass())) return Optional.of((T)object);
			else if (Collection.class.isAssignableFrom(type)) {
				// Text is split on commas with trimming, so "a, b ,c" requested as List gives [a,
				// b, c]; List and Set targets get immutable copies.
				Object o = Settings.Utils.objectToCollection(object, ",");
				if (type == List.class) o = ImmutableList.copyOf((Collection)o);
				else if (type == Set.class) o = ImmutableSet.copyOf((Collection)o);
				return Optional.of((T)o);
			} else if (Boolean.class.isAssignableFrom(type)) return (Optional<T>)Settings.Utils.objectToBoolean(object);
			else if (Integer.class.isAssignableFrom(type)) return (Optional<T>)Settings.Utils.objectToInteger(object);
			else if (Enum.class.isAssignableFrom(type)) {
				// The text is uppercased first, so "debug" matches a constant named DEBUG; an
				// unknown name gives empty.
				try { return Optional.of((T)Enum.valueOf((Class<Enum>)type, object.toString().toUpperCase())); } catch (IllegalArgumentException iae) { }
			} else if (object instanceof String) {
				// Only text reaches the JSON parser; if it doesn't parse, the result is empty.
				Either<T> either = JSON.JSON.parse((String)object, type);
				if (either.hasValue()) return Optional.of(either.getVal());
			}
			return Optional.empty();
		}

		/**
		 * With no separator, text becomes a single-element list.
		 */
		public static Collection<?> objectToCollection(Object object) { return objectToCollection(object, null); }
		@SuppressWarnings("unchecked")
		public static Collection<?> objectToCollection(Object object, String separator) {
			// Collections are returned as they are; primitive int, short, byte, char and boolean
			// arrays become list views, and any other object, including an object array, becomes a
			// one-element list containing it.
			if (object instanceof Collection) return (Collection<Object>)object;
			else if (object instanceof String) {
				String string = (String)object;
				// Each part is trimmed, so "a, b" with "," gives ["a", "b"].
				return separator != null ? ImmutableList.copyOf(Splitter.on(separator).trimResults().split(string)) : Arrays.asList(string);
			}
			else if (object instanceof int[]) return Ints.asList((int[])object); else if (object instanceof short[]) return Shorts.asList((short[])object); else if (object instanceof byte[]) return Bytes.asList((byte[])object);
			else if (object instanceof char[]) return Chars.asList((char[])object); else if (object instanceof boolean[]) return Booleans.asList((boolean[])object);
			else return Arrays.asList(object);
		}
		
		/////////////////////////////////////////////////////////////////////////////////
		// Internal
		
		private static <T,U> Optional<U> flatMap(Optional<T> optional, Function<T, Optional<U>> function) { return optional.isPresent() ? function.apply(optional.get()) : Optional.empty(); }

	}
	
}
