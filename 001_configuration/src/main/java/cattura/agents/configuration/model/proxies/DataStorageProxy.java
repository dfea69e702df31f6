/*
 * Provides named key/value stores persisted as rows of one ORM table, each row holding a store
 * name, a key, the value as JSON and the value's class name. The database reference is static and
 * is set when a DatabaseConnectedEvent arrives; until then the default store reads as empty and
 * ignores writes. getStore caches one Store.Default per name and class-loader list, and each of
 * those caches the rows it has loaded by key, which migrate clears after moving rows between
 * stores. Store also has a forwarding wrapper, an in-memory map version, and an adapter that
 * exposes any store as a java.util.Map.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;
import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.Processor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jodd.util.Wildcard;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DataStorageProxy extends Proxy {
	private static final Logger LOGGER = Logger.getLogger(DataStorageProxy.class.getName());
	public static final String NAME = DataStorageProxy.class.getSimpleName();

	@SuppressWarnings("ConstantConditions")
	private static final ObjectMapper MAPPER = JSON.Util.createDefaultMapper();
	/**
	 * Shared by every proxy instance and every store, and null until onDatabaseConnected runs;
	 * Default's public operations test it before touching the database.
	 */
	private static volatile ORMProxy.ORM _database = null;

	/**
	 * Substring rewrites applied in this order to a stored class name before it is loaded; for
	 * example a type beginning with com.obmevan.agents.configuration_module. is looked up under
	 * cattura.agents.configuration. instead.
	 */
	private static final Map<String, String> MIGRATED_PACKAGES = ImmutableMap.of(
			"com.obmevan.agents.hardware.configurator.", "cattura.agents.configuration.",
			"com.obmevan.agents.configuration_module.", "cattura.agents.configuration.",
			"cattura.agents.configuration.model.interfaces.Plugin$ScriptedPlugin",
			"cattura.agents.configuration.model.vos.plugin.loaders.JavaScriptLoader$Impl");

	/**
	 * Holds one Default store per key built in getStore; nothing is evicted, so the same key
	 * always returns the same instance.
	 */
	private final Cache<String, Store> _stores = CacheBuilder.newBuilder().build();

	public DataStorageProxy() {
		super(NAME);
		setData(null);
	}

	@Processor.Subscribe(type = DatabaseConnectedEvent.class)
	public void onDatabaseConnected(DatabaseConnectedEvent event) {
		// The Item table is set up before the reference is published, so no store uses the
		// database ahead of that setup.
		event.getORM().setup(Store.Item.class);
		_database = event.getORM();
	}

	public Store getStore(String name, ClassLoader ... classLoaders) {
		try {
			String key = name;
			// Loaders are joined by their toString, so name "prefs" with two loaders gets key
			// "prefs;A,B" while the bare name gets "prefs"; both stores read the same rows but
			// keep separate item caches.
			if (classLoaders.length > 0) key += ";" + Joiner.on(',').join(classLoaders);
			return _stores.get(key, () -> new Store.Default(name, classLoaders));
		} catch (ExecutionException ex) {
			// Guava wraps a failure of the loader in ExecutionException; it is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Moves the entries of one store to another, skipping keys that already exist in the target store.
	 *
	 * @return The number of entries moved from {@code oldName}.
	 */
	public int migrate(String oldName, String newName) {
		try {
			ORMProxy.ORM.UseTable<Store.Item> orm = _database.using(Store.Item.class);
			List<Store.Item> items = orm.queryForFieldValues(ImmutableMap.of("store", oldName));
			int allResults = 0;
			for (Store.Item item : items) {
				// A key the target store already has is skipped, so no row is overwritten; for
				// example, old {a, b} and new {b} moves only a and returns 1.
				List<Store.Item> results = orm.queryForFieldValues(ImmutableMap.of("store", newName, "key", item.getKey()));
				if (!results.isEmpty()) {
					LOGGER.log(Level.WARNING, "Not migrating {0}.{1} to {2} since it would collide with another entry",
							new Object[] {oldName, item.getKey(), newName});
					continue;
				}
				UpdateBuilder<Store.Item, Integer> update = orm.updateBuilder();
				update.updateColumnValue("store", newName);
				// Matches on store and key rather than id, so duplicate rows with this key in the
				// old store move together and all count toward the result.
				update.where().eq("store", oldName).and().eq("key", item.getKey());
				allResults += orm.update(update.prepare());
			}
			// Moved rows change their store name, so every cached Default drops its loaded items
			// and rereads them from the database on next access.
			for (Store store : _stores.asMap().values()) {
				if (store instanceof Store.Default) ((Store.Default) store)._items.invalidateAll();
			}
			if (allResults > 0) {
				LOGGER.log(Level.INFO, "Migrated {0} data store entries from {1} to {2}", new Object[] {allResults, oldName, newName});
			}
			return allResults;
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Key/value operations shared by all store kinds; get and select convert values to a requested
	 * class, and the String overloads match keys through Store.wildcard.
	 */
	public interface Store {
		boolean has(String key);

		default Optional<Object> get(String key) {
			return get(key, Object.class);
		}

		<T> Optional<T> get(String key, Class<T> type);

		default List<Object> select(String wildcard) {
			return select(wildcard, Object.class);
		}

		default <T> List<T> select(String wildcard, Class<T> type) {
			return select(wildcard(wildcard), type);
		}

		default List<Object> select(Predicate<Item> predicate) {
			return select(predicate, Object.class);
		}

		<T> List<T> select(Predicate<Item> predicate, Class<T> type);

		void set(String key, Object value);

		void setIfEmpty(String key, Object value);

		boolean remove(String key);

		int removeSelected(String wildcard);

		int removeSelected(Predicate<Item> predicate);

		/**
		 * Store backed by the shared database; rows fetched by key are kept in _items, so repeated
		 * gets reuse the same Item and its decoded value.
		 */
		class Default implements Store {
			private String _name;
			private Cache<String, Item> _items;
			private final List<ClassLoader> _classLoaders;

			Default(String name, ClassLoader ... classLoaders) {
				_items = CacheBuilder.newBuilder().build();
				_name = name;
				// This class's own loader comes first, so getClassForItem tries it before the
				// loaders passed in.
				_classLoaders = ImmutableList.<ClassLoader>builder().add(getClass().getClassLoader()).add(classLoaders).build();
			}

			public boolean has(String key) {
				try {
					return get(key).isPresent();
				} catch (RuntimeException ex) {
					throw ex;
				}
			}

			public Optional<Object> get(String key) {
				return getItem(key).map(Item::getValue);
			}

			public <T> Optional<T> get(String key, Class<T> type) {
				// Converts the item's JSON text to the requested type on every call, so the item's
				// cached unwrapped value is not reused here.
				return getItem(key).flatMap(item -> {
					return item.getAs(type).asOptional();
				});
			}

			public List<Object> select(String wildcard) {
				return select(Store.wildcard(wildcard));
			}

			public <T> List<T> select(String wildcard, Class<T> type) {
				return select(Store.wildcard(wildcard), type);
			}

			public List<Object> select(Predicate<Store.Item> predicate) {
				if (_database == null) return Collections.emptyList();
				// Reads every row of this store fresh from the database rather than from _items,
				// then unwraps each match; an item whose class can't be resolved makes unwrap
				// throw.
				return getItems().filter(predicate).map(Item::unwrap).collect(Collectors.toList());
			}

			public <T> List<T> select(Predicate<Store.Item> predicate, Class<T> type) {
				if (_database == null) return Collections.emptyList();
				// Keeps only the items whose JSON converts to the requested type and drops the
				// rest.
				return getItems()
						.filter(predicate)
						.map(item -> item.getAs(type))
						.filter(Either::hasValue).map(Either::getVal)
						.collect(Collectors.toList());
			}

			public void set(String key, Object value) {
				if (_database == null) return;
				try {
					// getItem returns empty for a missing key, so Optional.get throws
					// NoSuchElementException, which selects the insert branch below.
					Item item = getItem(key).get();
					item.set(value);
					// The cached Item is changed in place and then written back, so readers of the
					// cache see the new value at once.
					_database.using(Item.class).update(item);
				} catch (NoSuchElementException ex) {
					Item item = new Item(_name, key);
					item.set(value);
					_database.using(Item.class).create(item);
					// A new row is added to the cache only after the insert succeeds.
					_items.put(key, item);
				} catch (RuntimeException exception) {
					throw exception;
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}

			/**
			 * Unlike set, an existing key is left untouched; the presence check and the insert are
			 * two separate steps.
			 */
			public void setIfEmpty(String key, Object value) {
				if (_database == null) return;
				if (!getItem(key).isPresent()) {
					Item item = new Item(_name, key);
					item.set(value);
					_database.using(Item.class).create(item);
					_items.put(key, item);
				}
			}

			public boolean remove(String key) {
				if (_database == null) return false;
				try {
					Item item = this.getItem(key).get();
					_database.using(Item.class).delete(item);
					// Evicting the cache entry after the delete keeps later gets from returning
					// the removed item.
					_items.invalidate(key);
					return true;
				} catch (NoSuchElementException ex) {
					return false;
				} catch (RuntimeException exception) {
					throw exception;
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}

			public int removeSelected(String wildcard) {
				return this.removeSelected(Store.wildcard(wildcard));
			}

			public int removeSelected(Predicate<Store.Item> predicate) {
				if (_database == null) return 0;
				// Matches are collected before any delete, then each is deleted and evicted in
				// turn; the result is the number matched.
				List<Item> items = this.getItems().filter(predicate).collect(Collectors.toList());
				for (Item item : items) {
					_database.using(Item.class).delete(item);
					_items.invalidate(item.getKey());
				}
				return items.size();
			}

			private Optional<Item> getItem(String key) {
				if (_database == null) return Optional.empty();
				try {
					// Guava runs this loader only on a cache miss; a missing row is signalled by
					// throwing NoSuchElementException, which Guava does not cache, so a later get
					// queries the database again.
					return Optional.of(_items.get(key, () -> {
						List<Item> items = _database.using(Item.class).queryForFieldValues(ImmutableMap.<String, Object>builder()
								.put("store", _name)
								.put("key", key)
								.build());
						if (!items.isEmpty()) {
							// If several rows share the key, the first one returned is used.
							Item item = items.get(0);
							this.getClassForItem(item).ifPresent(item::setClass);
							return item;
						}
						throw new NoSuchElementException("Key " + key + " not found in data store " + _name);
					}));
				} catch (Exception ex) {
					// Guava wraps exceptions thrown by the loader, so the cause is inspected:
					// absence becomes empty, and any other failure is rethrown unchecked.
					if (ex.getCause() instanceof NoSuchElementException) return Optional.empty();
					throw new RuntimeException(ex);
				}
			}

			/**
			 * Queries every row of this store on each call; callers test _database first, and the
			 * items produced are new objects kept outside _items.
			 */
			private Stream<Item> getItems() {
				return (Stream<Item>) (Stream<?>) _database.using(Item.class).queryForFieldValues(ImmutableMap.<String, Object>builder()
						.put("store", _name)
						.build())
						.stream().map((Item item) -> {
							this.getClassForItem(item).ifPresent(item::setClass);
							return item;
						});
			}

			/**
			 * Loaders are tried in list order and the first that finds the class wins;
			 * Class.forName with initialize set to true runs the class's static initializer. The
			 * result is empty if no loader knows the name.
			 */
			protected Optional<Class<?>> getClassForItem(Item item) {
				String type = item.getType();
				for (Map.Entry<String, String> entry : MIGRATED_PACKAGES.entrySet())
					type = type.replace(entry.getKey(), entry.getValue());
				final String className = type;
				return _classLoaders.stream()
						.<Class<?>>map(loader -> {
							try {
								return Class.forName(className, true, loader);
							} catch (ClassNotFoundException exception) {
							}
							return null;
						}).filter(Predicates.isNull().negate()).findFirst();
			}
		}

		/**
		 * One table row; the id is generated by the database, while _class and _value have no
		 * column, so they live only in memory and are rebuilt on read.
		 */
		@DatabaseTable(tableName = "Store")
		class Item implements Map.Entry<String, Object> {
			@DatabaseField(columnName = "id", generatedId = true)
			private int _id;
			@DatabaseField(columnName = "store")
			private String _store;
			@DatabaseField(columnName = "key")
			private String _key;
			@DatabaseField(columnName = "value")
			private String _textValue; // Store as JSON
			@DatabaseField(columnName = "type")
			private String _type; // Fully qualified class name of the value
			private Class _class; // Derived from type whenever we read from SQL
			private Object _value;

			/**
			 * No-argument constructor that ORMLite uses when it builds items from query results.
			 */
			Item() {}

			Item(String store, String key) {
				_store = store;
				_key = key;
			}

			public Object unwrap() {
				// The JSON is decoded once with the resolved class and kept in _value; without a
				// resolved class this throws, wrapped in a RuntimeException.
				if (_value == null) {
					try {
						if (_class == null) throw new IllegalStateException("No class available for type " + _type);
						_value = getAs(_class).getOrRethrow();
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
				return _value;
			}

			public <T> Either<T> getAs(Class<T> type) {
				// Asking for Item itself returns this item unchanged, which lets select(...,
				// Item.class) return the raw entries.
				if (type == this.getClass()) return Either.make((T) this);
				return ExceptionUtils.asEither(() -> MAPPER.readValue(_textValue, type));
			}

			void set(Object value) {
				// The value must not be null, since its runtime class is read first; that class
				// name is what getClassForItem later resolves.
				_class = value.getClass();
				_type = _class.getName();
				_value = value;
				try {
					_textValue = MAPPER.writeValueAsString(value);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}

			@Override
			public Object getValue() {
				return unwrap();
			}

			@Override
			public Object setValue(Object value) {
				// Values change only through Store.set, which also persists them.
				throw new UnsupportedOperationException("cannot set directly on Item");
			}

			@Override
			public String getKey() {
				return _key;
			}

			public String getType() {
				return _type;
			}

			protected void setClass(Class _class) {
				this._class = _class;
			}
		}

		/**
		 * Forwards each operation, default methods included, to the wrapped store, so a subclass
		 * can override single operations and inherit the rest.
		 */
		class Delegate implements Store {
			private Store _delegate;

			public Delegate(Store delegate) {
				_delegate = delegate;
			}

			@Override
			public boolean has(String key) {
				return _delegate.has(key);
			}

			@Override
			public Optional<Object> get(String key) {
				return _delegate.get(key);
			}

			@Override
			public <T> Optional<T> get(String key, Class<T> type) {
				return _delegate.get(key, type);
			}

			@Override
			public List<Object> select(String wildcard) {
				return _delegate.select(wildcard);
			}

			@Override
			public <T> List<T> select(String wildcard, Class<T> type) {
				return _delegate.select(wildcard, type);
			}

			@Override
			public List<Object> select(Predicate<Item> predicate) {
				return _delegate.select(predicate);
			}

			@Override
			public <T> List<T> select(Predicate<Item> predicate, Class<T> type) {
				return _delegate.select(predicate, type);
			}

			@Override
			public void set(String key, Object value) {
				_delegate.set(key, value);
			}

			@Override
			public void setIfEmpty(String key, Object value) {
				_delegate.setIfEmpty(key, value);
			}

			@Override
			public boolean remove(String key) {
				return _delegate.remove(key);
			}

			@Override
			public int removeSelected(String wildcard) {
				return _delegate.removeSelected(wildcard);
			}

			@Override
			public int removeSelected(Predicate<Item> predicate) {
				return _delegate.removeSelected(predicate);
			}
		}

		/**
		 * In-memory store over the given map, with no persistence, JSON or class loaders; the map
		 * is used directly, so changes appear in it.
		 */
		class WithMap implements Store {
			private final Map<String, Object> _map;

			public WithMap(Map<String, Object> map) {
				_map = map;
			}

			public boolean has(String key) {
				return _map.containsKey(key);
			}

			public <T> Optional<T> get(String key, Class<T> type) {
				// Returns empty both for a missing key and for a value that is not an instance of
				// the requested type.
				return Optional.ofNullable(_map.get(key)).filter(type::isInstance).map(type::cast);
			}

			public <T> List<T> select(Predicate<Store.Item> predicate, Class<T> type) {
				// Each key is wrapped in a placeholder Item with store "n/a" and no value or type,
				// so predicates can test only the key; asking for Item.class returns the
				// placeholders, otherwise the map values that are instances of the type.
				return _map.entrySet().stream()
						.map(entry -> new Store.Item("n/a", entry.getKey()))
						.filter(predicate)
						.map(item -> type == Store.Item.class ? (Object) item : _map.get(item.getKey()))
						.filter(type::isInstance).map(type::cast)
						.collect(Collectors.toList());
			}

			public void set(String key, Object value) {
				_map.put(key, value);
			}

			public void setIfEmpty(String key, Object value) {
				if (!_map.containsKey(key)) _map.put(key, value);
			}

			public boolean remove(String key) {
				_map.remove(key);
				// Returns true whether or not the key was present.
				return true;
			}

			public int removeSelected(String wildcard) {
				return this.removeSelected(Store.wildcard(wildcard));
			}

			public int removeSelected(Predicate<Store.Item> predicate) {
				List<Store.Item> items = _map.entrySet().stream()
						.map(entry -> new Store.Item("n/a", entry.getKey()))
						.filter(predicate).collect(Collectors.toList());
				// Keys are collected first and removed afterwards, so the map is not changed while
				// its entry set is being streamed.
				items.forEach(item -> _map.remove(item.getKey()));
				return items.size();
			}
		}

		/**
		 * Presents a Store as a java.util.Map; every call goes straight to the store, so nothing
		 * is cached here.
		 */
		class AsMap implements Map<String, Object> {
			private final Store _store;

			public AsMap(Store store) {
				_store = store;
			}

			@Override
			public int size() {
				// Size is computed by selecting every item, which for Default reads and unwraps
				// every row.
				return _store.select(item -> true).size();
			}

			@Override
			public boolean isEmpty() {
				return size() == 0;
			}

			@Override
			public boolean containsKey(Object key) {
				return _store.has((String) key);
			}

			@Override
			public boolean containsValue(Object value) {
				// Compares with equals().
				return !_store.select(item -> Objects.equals(item.unwrap(), value)).isEmpty();
			}

			@Override
			public Object get(Object key) {
				return _store.get((String) key).orElse(null);
			}

			@Override
			public Object put(String key, Object value) {
				// The previous value is read in a separate call before the write, so the read and
				// the write are not atomic.
				Object previousValue = _store.get(key).orElse(null);
				_store.set(key, value);
				return previousValue;
			}

			@Override
			public Object remove(Object key) {
				Object previousValue = _store.get((String) key).orElse(null);
				_store.remove((String) key);
				return previousValue;
			}

			@Override
			public void putAll(Map<? extends String, ? extends Object> map) {
				for (Entry<? extends String, ?> entry : map.entrySet()) put(entry.getKey(), entry.getValue());
			}

			@Override
			public void clear() {
				_store.removeSelected(item -> true);
			}

			@Override
			public Set<String> keySet() {
				Set<String> keys = Sets.newLinkedHashSet();
				// The predicate only collects keys and always returns true; the set is a snapshot
				// rather than a view, so changing it doesn't change the store.
				_store.select(item -> {
					keys.add(item.getKey());
					return true;
				});
				return keys;
			}

			@Override
			public Collection<Object> values() {
				return _store.select(item -> true);
			}

			@Override
			public Set<Entry<String, Object>> entrySet() {
				Set<Entry<String, Object>> items = Sets.newLinkedHashSet();
				// Collects the store's own Item objects as entries, and setValue on them throws.
				_store.select(item -> {
					items.add(item);
					return true;
				});
				return items;
			}
		}

		/**
		 * Builds the key matcher used by the String overloads: a key matches when it equals the
		 * pattern or fits it under Jodd's Wildcard rules.
		 */
		static Predicate<Item> wildcard(String wildcard) {
			return item -> {
				return Wildcard.equalsOrMatch(item.getKey(), wildcard);
			};
		}
	}
}
