/*
 * Lazily builds one ORMLite-backed mapping facility on first use. It picks SQLite, PostgreSQL or
 * another JDBC database from the database-connection system setting, with macros resolved. The
 * memoized supplier creates the database when the SQLite file is missing or a first PostgreSQL
 * query fails, wraps the connection source so opening it and getting connections are retried, and
 * makes sure the TableVersion table exists. Callers register each class with setup, optionally
 * paired with a RowType that converts to and from a separate persisted record class, then work
 * through using. That view converts objects in and out and runs most DAO calls under one lock per
 * ORM. Migration versions are stored per table as TableVersion rows, and migrate runs a step only
 * when its version is above the stored one.
 */
package cattura.agents.configuration.model.proxies;

import cattura.utils.data_structures.Cached;
import cattura.utils.io.ProcessHelper;
import cattura.utils.parsing.JSON;
import cattura.utils.reflection.ReflectWrapper;
import cattura.utils.resources.ResourceHelper;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.Resources;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.PostgresDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Encapsulates the database object relational mapping facility.
 *
 */
public class ORMProxy extends Proxy {
    private static final Logger LOGGER = Logger.getLogger(ORMProxy.class.getName());

    /**
     * Proxy name passed to the PureMVC base constructor; it is the simple class name, ORMProxy.
     */
    public static final String NAME = ORMProxy.class.getSimpleName();

    /**
     * The default database connection, if none is specified in a configuration file.
     */
    private static final String DEFAULT_DATABASE_CONNECTION = "jdbc:sqlite:${root}" + File.separator + "database" + File.separator + "cattura.sqlite";

    /**
     * Describes the type of database in use.
     */
    public static enum DatabaseType {

        /**
         * PostgreSQL Database
         */
        POSTGRESQL,
        /**
         * SQLite database.
         */
        SQLITE,
        /**
         * Other database type.
         */
        OTHER
    }

    /**
     * Prefixes that parseDatabaseType matches with startsWith. The SQLite prefix is also stripped
     * to get the database file path, and prepended to an absolute path when a new file is created.
     */
    private static final class ConnectionPrefixes {

        public static final String POSTGRESQL = "jdbc:postgresql://";
        /**
         * No slashes follow the colon, so everything after this prefix is taken as a file path:
         * jdbc:sqlite:/data/db/cattura.sqlite gives /data/db/cattura.sqlite.
         */
        public static final String SQLITE = "jdbc:sqlite:";
    }

    private static final class Schemas {
        /**
         * Classpath resource holding the SQLite schema script, read and executed when a new
         * database file is created.
         */
        public static final String SQLITE = "schemas/cattura.sqlite.sql";
    }

    /**
     * Memoized so the database is resolved, created if needed and connected only on the first call
     * to setup, using or getORM; every later call shares that one ORM. Guava's memoizing supplier
     * does not keep a thrown exception, so a failed first build is attempted again on the next
     * call.
     */
    private Supplier<ORM> _orm = Suppliers.memoize(new ORMSupplier());

    public ORMProxy() {
        super(NAME);
    }

    /**
     * Setup an object-relational mapping for the given class. You must call this method at least once for
     * each class used with the `using` method.
     *
     * @param $class
     */
    public void setup(Class $class) {
        // Passes no row type, so the class itself is the persisted record type.
        setup($class, null);
    }

    /**
     * Setup an object-relational mapping for the given class. You must call this method at least once for
     * each class used with the `using` method.
     *
     * @param $class
     * @param $rowType
     */
    public void setup(Class $class, Class<? extends RowType> $rowType) {
        // The first call here triggers the lazy ORM build, which reads EnvironmentProxy and
        // SettingsProxy from this proxy's facade, so both must be registered there first.
        _orm.get().setup($class, $rowType);
    }

    public <TYPE> ORM.UseTable<TYPE> using(Class<TYPE> $class) {
        // Returns the cached table view for the class; setup must have registered it, or a
        // supertype paired with a row type, beforehand.
        return _orm.get().using($class);
    }

    /**
     * Provides access to the internal ORM object.
     *
     * @return
     */
    public ORM getORM() {
        // Gives migrations and type checks the shared ORM; calling it also forces the lazy build.
        return _orm.get();
    }

    /**
     * Builds a fresh SQLite database from the bundled schema. Driver-loading, SQL and
     * resource-reading failures are all rethrown as RuntimeException.
     */
    private void createSQLiteDatabase(File $databaseFile) {
        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite: URLs;
            // if it is absent the method ends in a RuntimeException.
            Class.forName("org.sqlite.JDBC");
            LOGGER.log(Level.INFO, "Creating database directory [{0}]", $databaseFile.getParentFile());
            // Creates every missing parent folder; the driver creates the file itself when
            // connecting, but not its directories.
            $databaseFile.getParentFile().mkdirs();
            // The absolute path keeps the URL independent of the working directory.
            try (Connection connection = DriverManager.getConnection(ConnectionPrefixes.SQLITE + $databaseFile.getAbsolutePath());
                 Statement statement = connection.createStatement()) {
                String schema = Resources.toString(Resources.getResource(Schemas.SQLITE), Charsets.UTF_8);
                // Runs the script one semicolon-separated chunk at a time, each with its own
                // executeUpdate, in file order.
                for (String update : Splitter.on(";").split(schema)) {
                    statement.executeUpdate(update);
                }
            } catch (SQLException | IOException $exception) {
                // Removes the partly built file before rethrowing, so the next startup finds it
                // missing and runs creation again.
                $databaseFile.delete();
                throw $exception;
            }
        } catch (ClassNotFoundException $exception) {
            throw new RuntimeException($exception.getLocalizedMessage(), $exception);
        } catch (SQLException $exception) {
            throw new RuntimeException($exception.getLocalizedMessage(), $exception);
        } catch (IOException $exception) {
            throw new RuntimeException($exception.getLocalizedMessage(), $exception);
        }
    }

    /**
     * Creates the named PostgreSQL database and loads its schema through ProcessHelper, running
     * createdb and then psql with connection details taken from the JDBC URI.
     */
    private void createPostgresDatabase(URI $connectionUri) throws IOException {
        URI innerURI = URI.create($connectionUri.getSchemeSpecificPart());
        Splitter.MapSplitter queryStringSplitter = Splitter.on('&').withKeyValueSeparator('=');
        // substring(1) drops the leading slash of the path, so /cattura gives the database name
        // cattura.
        String dbHost = innerURI.getHost(), dbName = innerURI.getPath().substring(1);
        // The query string holds '&'-separated key=value pairs; user and password are taken from
        // it, e.g. user=u&password=p gives user u and password p.
        final Map<String, String> parameters = queryStringSplitter.split(innerURI.getQuery());
        String dbUser = parameters.get("user"), dbPass = parameters.get("password");
        // Reserves a unique temporary name, then deletes that file and makes a directory with the
        // same path to hold the extracted schema.
        File tmpDir = File.createTempFile("cpg", null);
        tmpDir.delete();
        tmpDir.mkdirs();
        File schema = new File(tmpDir, "cattura.postgresql.sql");
        // Scans every resource listed for this class and writes each one whose name ends with
        // /cattura.postgresql.sql to the same temp file.
        for (ResourceHelper.Resource resource : ResourceHelper.forClass(getClass()).list().getOrRethrow())
            if (resource.getName().endsWith("/" + schema.getName())) {
                resource.toFile(schema);
            }
        // The PostgreSQL tools read host, user and password from these environment variables.
        // ImmutableMap.of rejects null values, so a URI with no user or password throws here.
        Map<String, String> env = ImmutableMap.of("PGHOST", dbHost, "PGUSER", dbUser, "PGPASSWORD", dbPass);
        // createdb runs first so psql has a database to load the schema into. psql reads the
        // trailing dbName and dbUser arguments as database and user name.
        new ProcessHelper("createdb")
                .env(env).run(dbName);
        new ProcessHelper("psql")
                .env(env)
                .run("-f", schema.getAbsolutePath(), dbName, dbUser);
    }

    /**
     * Object relational mapping facility.
     *
     */
    public static class ORM {

        /**
         * One monitor shared by every UseTable of this ORM, so locked DAO calls on different
         * tables are serialised against each other too.
         */
        private final Object LOCK = new Object();
        private final DatabaseType _type;
        /**
         * DAO per persisted class, which is the row type when one was given and the class itself
         * otherwise.
         */
        private final Map<Class, Dao> _daos = new IdentityHashMap<>();
        /**
         * Maps each domain class to its RowType class. As a BiMap it lets fromRecord map a record
         * class back to its domain class, and it rejects a second domain class for a row type
         * already in use.
         */
        private final BiMap<Class, Class<? extends RowType>> _rowTypes = HashBiMap.create();
        /**
         * Holds one UseTable per requested class so the constructor's lookups run once; the cache
         * has no size or time limit, so entries stay.
         */
        private final Cache<Class, UseTable> _useTableCache = CacheBuilder.newBuilder().build();
        /**
         * Shared by every DAO created in setup and by table creation.
         */
        private final ConnectionSource _connectionSource;

        public ORM(DatabaseType $type, ConnectionSource $connectionSource) {
            _type = $type;
            _connectionSource = $connectionSource;
        }

        public void setup(Class $class) {
            setup($class, null);
        }

        @SuppressWarnings("unchecked")
        public void setup(Class $class, Class<? extends RowType> $rowType) {
            // A domain class already paired with a row type is skipped even if another row type is
            // passed now, so the first pairing stays.
            if (_rowTypes.containsKey($class)) {
                return;
            }
            Class mappedClass = $rowType == null
                                ? $class
                                : $rowType;
            // Keeps one DAO per persisted class. For example, setup(A, R) then setup(B, R) returns
            // here, so B gets no pairing of its own.
            if (_daos.containsKey(mappedClass)) {
                return;
            }
            if ($rowType != null) {
                // The pairing is recorded before the DAO is built, so if createDao throws, the
                // pairing remains without a DAO and later setup calls for this class return at the
                // first check.
                _rowTypes.put($class, $rowType);
            }
            try {
                // DaoManager.createDao reads the class's table annotations; an SQLException
                // becomes the unchecked DBException.
                _daos.put(mappedClass, DaoManager.createDao(_connectionSource, mappedClass));
            } catch (SQLException ex) {
                throw new DBException(ex);
            }
        }

        /**
         * Builds the UseTable on the first request and returns the cached one afterwards. The
         * IllegalStateException for an unregistered class reaches the caller wrapped in Guava's
         * UncheckedExecutionException, not this catch. A failed load is not cached, so using works
         * once setup has been called.
         */
        public <TYPE> UseTable<TYPE> using(Class<TYPE> $class) {
            try {
                return _useTableCache.get($class, () -> new UseTable<TYPE>($class));
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Picks the persisted class: the row type paired with exactly this class, else that of the
         * first paired domain class that is a supertype of it, else the class itself. With Shape
         * paired to ShapeRow, a Circle subclass maps to ShapeRow. HashBiMap iteration order is
         * unspecified, so the pick among several matching supertypes is not fixed.
         */
        private Class getRecordTypeForClass(Class $class) {
            if (_rowTypes.containsKey($class)) {
                return _rowTypes.get($class);
            }
            for (Map.Entry<Class, Class<? extends RowType>> entry : _rowTypes.entrySet()) {
                if (entry.getKey().isAssignableFrom($class)) {
                    return entry.getValue();
                }
            }
            return $class;
        }

        /**
         * Reverse lookup for reads: a registered row type gives its domain class and any other
         * class gives itself. fromRecord converts only when the two differ.
         */
        private Class getClassForRecordType(Class $class) {
            return _rowTypes.containsValue($class)
                   ? _rowTypes.inverse().get($class)
                   : $class;
        }

        /**
         * Uses the object's runtime class, so subclasses reach their supertype's row type.
         */
        private Object toRecord(Object $object) {
            return $object != null
                   ? toRecord($object, $object.getClass())
                   : null;
        }

        /**
         * Returns the object unchanged when no row type applies. Otherwise it instantiates the row
         * type through ReflectWrapper and has the new row copy the object's data with from.
         */
        private Object toRecord(Object $object, Class $fromClass) {
            if ($object == null) {
                return null;
            }
            Class fromClass = $fromClass, mapClass = getRecordTypeForClass(fromClass);
            if (mapClass != fromClass) {
                RowType row = (RowType) ReflectWrapper.forClass(mapClass).spawn().getVal();
                row.from($object);
                return row;
            }
            return $object;
        }

        @SuppressWarnings("unchecked")
        private List toRecords(List $objects) {
            // Converts every element eagerly into an immutable copy. ImmutableList.copyOf rejects
            // nulls, and toRecord maps null to null, so a list holding null throws
            // NullPointerException.
            return ImmutableList.copyOf(Iterables.transform($objects, this::toRecord));
        }

        /**
         * A record whose class is a registered row type is turned back into a domain object with
         * to(); anything else, including null, passes through.
         */
        private Object fromRecord(Object $object) {
            if ($object == null) {
                return null;
            }
            Class recordType = $object.getClass(),
                  objectClass = getClassForRecordType(recordType);
            if (recordType != objectClass) {
                RowType row = (RowType) $object;
                return row.to();
            }
            return $object;
        }

        @SuppressWarnings("unchecked")
        private List fromRecords(List $objects) {
            // Lists returned by the query methods are therefore immutable.
            return ImmutableList.copyOf(Iterables.transform($objects, this::fromRecord));
        }

        public boolean migrate(final Migration $migration) {
            // For a Migration.Default subclass, getFunction returns that subclass's migrate
            // method.
            return migrate($migration.getDataClass(), $migration.getMigrationVersion(), $migration.getFunction());
        }

        /**
         * Runs the function only when the table's stored version is below the target: with stored
         * 2, target 3 runs it, and target 2 or 1 returns false without running. The version is
         * raised only if the function returns true, so a step that reports failure runs again on
         * the next call. Reading the version of an unseen table inserts a TableVersion row with
         * version 0.
         */
        public boolean migrate(final Class $dataClass, final int $migrationVersion,
                               final Function<ORM, Boolean> $function) {
            UseTable table = using($dataClass);
            if (table.getVersion() >= $migrationVersion) {
                return false;
            }
            boolean status = $function.apply(this);
            if (status) {
                table.setVersion($migrationVersion);
            }
            return status;
        }

        public DatabaseType getType() {
            return _type;
        }

        /**
         * Table view bound to one requested class. Writes convert the object to its record before
         * the DAO call, reads convert records back, and most calls hold the ORM-wide lock and
         * rethrow SQLException as DBException.
         */
        public final class UseTable<TYPE>
                implements Iterable<TYPE> {

            private Dao _dao;
            /**
             * Supplies the table name that keys this table's TableVersion row.
             */
            private TableInfo _tableInfo;
            /**
             * _class is the requested domain class; _mappedClass is the persisted class whose DAO
             * and table are used.
             */
            private Class _class, _mappedClass;

            @SuppressWarnings("unchecked")
            public UseTable(Class<TYPE> $class) {
                _class = $class;
                // Resolved through getRecordTypeForClass, so a subclass of a paired domain class
                // uses its supertype's DAO.
                _mappedClass = getRecordTypeForClass($class);
                _dao = _daos.get(_mappedClass);
                if (_dao == null) {
                    throw new IllegalStateException("dao for this class is null! make sure to call setup() first");
                }
                // ORMLite's own DAOs already hold the table metadata; for any other Dao it is
                // rebuilt from the mapped class.
                if (_dao instanceof BaseDaoImpl) {
                    _tableInfo = ((BaseDaoImpl) _dao).getTableInfo();
                } else {
                    try {
                        _tableInfo = new TableInfo(_connectionSource, null, _mappedClass);
                    } catch (SQLException $exception) {
                        throw new DBException($exception);
                    }
                }
            }

            /**
             * Returns the DAO's count of rows created. When a row type is used, values the DAO
             * writes back onto the inserted object, such as a generated id, land on the row copy,
             * not on $data.
             */
            public int create(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return _dao.create(ORM.this.toRecord($data));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Returns the stored entry converted back to the domain type: the existing row when
             * one with the same id exists, else the one just created.
             */
            public TYPE createIfNotExists(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return (TYPE) ORM.this.fromRecord(_dao.createIfNotExists(ORM.this.toRecord($data)));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The status reports whether a row was created or updated and how many lines changed.
             */
            public Dao.CreateOrUpdateStatus createOrUpdate(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return _dao.createOrUpdate(ORM.this.toRecord($data));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The builder targets the mapped record class, so column names are the record's. It is
             * not locked; the prepared query then runs through query or queryForFirst, which are.
             */
            public QueryBuilder queryBuilder() {
                return _dao.queryBuilder();
            }

            public List<TYPE> query(PreparedQuery $query) {
                synchronized (LOCK) {
                    try {
                        return ORM.this.fromRecords(_dao.query($query));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * $field is a column name of the mapped record class.
             */
            public List<TYPE> queryForEq(String $field, Object $value) {
                synchronized (LOCK) {
                    try {
                        return ORM.this.fromRecords(_dao.queryForEq($field, $value));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Returns null when no row matches, since fromRecord passes null through.
             */
            public TYPE queryForFirst(PreparedQuery $query) {
                synchronized (LOCK) {
                    try {
                        return (TYPE) ORM.this.fromRecord(_dao.queryForFirst($query));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Loads every row into memory at once; iterator reads rows one at a time instead.
             */
            public List<TYPE> queryForAll() {
                synchronized (LOCK) {
                    try {
                        return ORM.this.fromRecords(_dao.queryForAll());
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The Args variant sends values as SQL arguments rather than embedding them in the
             * statement text.
             */
            public List<TYPE> queryForFieldValues(Map<String, Object> $fieldValues) {
                synchronized (LOCK) {
                    try {
                        return ORM.this.fromRecords(_dao.queryForFieldValuesArgs($fieldValues));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Looks up by the id taken from the converted object; returns null when no row has it.
             */
            public TYPE queryForSameId(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return (TYPE) ORM.this.fromRecord(_dao.queryForSameId(ORM.this.toRecord($data)));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The id goes to the DAO unconverted, so it must match the record's id type.
             */
            public TYPE queryForId(Object $id) {
                synchronized (LOCK) {
                    try {
                        return (TYPE) ORM.this.fromRecord(_dao.queryForId($id));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The builder targets the record class; its prepared form runs through
             * update(PreparedUpdate).
             */
            public UpdateBuilder updateBuilder() {
                return _dao.updateBuilder();
            }

            /**
             * Updates the row with the converted object's id and returns the number of rows
             * changed.
             */
            public int update(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return _dao.update(ORM.this.toRecord($data));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            public int update(PreparedUpdate $update) {
                synchronized (LOCK) {
                    try {
                        return _dao.update($update);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Changes the stored id of the row matching $data's current id to $newId.
             */
            public int updateId(TYPE $data, Object $newId) {
                synchronized (LOCK) {
                    try {
                        return _dao.updateId(ORM.this.toRecord($data), $newId);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            public DeleteBuilder deleteBuilder() {
                return _dao.deleteBuilder();
            }

            public int delete(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return _dao.delete(ORM.this.toRecord($data));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            public int delete(PreparedDelete $delete) {
                synchronized (LOCK) {
                    try {
                        return _dao.delete($delete);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * The whole list is converted first, so an element that fails conversion stops the
             * call before any delete.
             */
            public int delete(List<TYPE> $datas) {
                synchronized (LOCK) {
                    try {
                        return _dao.delete(ORM.this.toRecords($datas));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            public int deleteById(Object $id) {
                synchronized (LOCK) {
                    try {
                        return _dao.deleteById($id);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Ids go to the DAO unconverted; returns the number of rows deleted.
             */
            public int deleteByIds(Collection $ids) {
                synchronized (LOCK) {
                    try {
                        return _dao.deleteIds($ids);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Runs arbitrary SQL through this table's DAO. $arguments bind to ? placeholders in
             * order, and the result is the number of rows affected.
             */
            public int executeRaw(String $statement, String... $arguments) {
                synchronized (LOCK) {
                    try {
                        return _dao.executeRaw($statement, $arguments);
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * Reads the id from the converted row, so the record class must carry the id field.
             */
            public Object extractId(TYPE $data) {
                synchronized (LOCK) {
                    try {
                        return _dao.extractId(ORM.this.toRecord($data));
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            public boolean exists() {
                synchronized (LOCK) {
                    try {
                        return _dao.isTableExists();
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            /**
             * countOf issues a COUNT query on the mapped table.
             */
            public long count() {
                synchronized (LOCK) {
                    try {
                        return _dao.countOf();
                    } catch (SQLException ex) {
                        throw new DBException(ex);
                    }
                }
            }

            @SuppressWarnings("unchecked")
            public <CT> CT callBatchTasks(Callable<CT> $callable) {
                try {
                    return (CT) _dao.callBatchTasks($callable);
                } catch (Exception $exception) {
                    throw new RuntimeException($exception);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public Iterator<TYPE> iterator() {
                // The lock covers only opening the DAO iterator; later hasNext, next and remove
                // calls run unlocked. ORMLite's iterator keeps its query results open until it is
                // read to the end.
                synchronized (LOCK) {
                    final Iterator internalIterator = _dao.iterator();
                    return new Iterator<TYPE>() {
                        @Override
                        public boolean hasNext() {
                            return internalIterator.hasNext();
                        }

                        @Override
                        @SuppressWarnings("unchecked")
                        public TYPE next() {
                            // Each record is converted back to the domain type as it is read.
                            return (TYPE) ORM.this.fromRecord(internalIterator.next());
                        }

                        @Override
                        public void remove() {
                            // Deletes the row last returned by next from the database.
                            internalIterator.remove();
                        }
                    };
                }
            }

            @SuppressWarnings("unchecked")
            public int getVersion() {
                UseTable<TableVersion> versions = using(TableVersion.class);
                TableVersion version = versions.queryForId(_tableInfo.getTableName());
                if (version == null) {
                    version = new TableVersion(_tableInfo.getTableName(), 0);
                    versions.create(version);
                }
                return version.getVersion();
            }

            @SuppressWarnings("unchecked")
            public void setVersion(int $version) {
                using(TableVersion.class).createOrUpdate(new TableVersion(_tableInfo.getTableName(), $version));
            }

            @SuppressWarnings("unchecked")
            public void createTable() {
                try {
                    TableUtils.createTable(_connectionSource, _mappedClass);
                } catch (SQLException ex) {
                    throw new DBException(ex);
                }
            }

            @SuppressWarnings("unchecked")
            public void createTableIfNotExists() {
                try {
                    TableUtils.createTableIfNotExists(_connectionSource, _mappedClass);
                } catch (SQLException ex) {
                    throw new DBException(ex);
                }
            }
        }
    }

    /**
     * Represents a data migration.
     *
     */
    public static class Migration {
        private final Function<ORM, Boolean> _function;
        private final Class _dataClass;
        private final int _migrationVersion;

        /**
         * $function returns true to make migrate store $migrationVersion as the table's new
         * version.
         */
        public Migration(Class $dataClass, int $migrationVersion, Function<ORM, Boolean> $function) {
            _dataClass = $dataClass;
            _migrationVersion = $migrationVersion;
            _function = $function;
        }

        public Function<ORM, Boolean> getFunction() {
            return _function;
        }

        public Class getDataClass() {
            return _dataClass;
        }

        public int getMigrationVersion() {
            return _migrationVersion;
        }

        /**
         * Provides a default implementation.
         */
        @Deprecated
        public static abstract class Default
                extends Migration {
            /**
             * Passes a null function; the getFunction override supplies the subclass's migrate
             * instead, so the field is never read for Default.
             */
            public Default(Class $dataClass, int $migrationVersion) {
                super($dataClass, $migrationVersion, null);
            }

            @Override
            public Function<ORM, Boolean> getFunction() {
                // Bound to this instance, so migrate receives the ORM that ORM.migrate passes in.
                return this::migrate;
            }

            protected abstract boolean migrate(ORM $orm);
        }
    }

    /**
     * Represents a database exception.
     *
     */
    public static class DBException
            extends RuntimeException {

        public DBException() {
        }

        /**
         * The ORM's DAO and setup calls rethrow their SQLException wrapped this way.
         */
        public DBException(Exception $cause) {
            super($cause);
        }
    }

    /**
     * One row per mapped table, keyed by table name, holding its migration version. Lombok
     * generates the no-argument constructor ORMLite needs and the two-argument one used by
     * getVersion and setVersion.
     */
    @DatabaseTable(tableName = "TableVersion")
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class TableVersion {
        /**
         * As the primary key, the name is what queryForId and createOrUpdate look rows up by.
         */
        @DatabaseField(columnName = "name", id = true)
        public String _name;

        @DatabaseField(columnName = "version")
        public int _version;
    }

    /**
     * Converts between a domain object and a persisted record. The implementing class is the
     * record: from copies a domain object into it before writes, and to builds the domain object
     * after reads. It must be instantiable through ReflectWrapper.spawn.
     */
    public interface RowType<TYPE> {
        TYPE to();

        void from(TYPE $object);
    }

    /**
     * ORMLite persister that stores a field's value as JSON text in a long string column.
     */
    public static final class JSONPersister
            extends BaseDataType {
        /**
         * Returned by getSingleton, which ORMLite calls to obtain a persister class named in a
         * field annotation.
         */
        private static final JSONPersister _instance = new JSONPersister();
        private final JSON _json = new JSON.Default();

        public JSONPersister() {
            // Declared for Object so it can be attached to a field of any type.
            super(SqlType.LONG_STRING, new Class[] {Object.class});
        }

        /**
         * Default values given in field annotations are parsed as JSON too.
         */
        public Object parseDefaultString(FieldType ft, String string) throws SQLException {
            return _json.parse(string).getOrRethrow();
        }

        public Object resultToSqlArg(FieldType ft, DatabaseResults dr,
                                     int columnPos) throws SQLException {
            // Reads the raw column text; sqlArgToJava parses it afterwards.
            return dr.getString(columnPos);
        }

        public Object sqlArgToJava(FieldType fieldType, Object sqlArg,
                                   int columnPos) throws SQLException {
            // Parses the stored text back into an object; a parse failure is rethrown through
            // getOrRethrow.
            return _json.parse(sqlArg.toString()).getOrRethrow();
        }

        public Object javaToSqlArg(FieldType fieldType, Object obj) throws SQLException {
            return _json.stringify(obj).getOrRethrow();
        }

        public static JSONPersister getSingleton() {
            return _instance;
        }
    }

    /**
     * Builds the single ORM for the memoizing supplier. As an inner class it reaches this proxy's
     * facade and its database-creation methods.
     */
    private class ORMSupplier
            implements Supplier<ORM> {
        /**
         * Shared by every connection attempt: it retries after any exception except
         * InterruptedException, waits 5 seconds between attempts and stops after 10. A database
         * that stays down therefore fails after 9 waits, 45 seconds, plus the attempts' own time.
         */
        private final Retryer _retryer = RetryerBuilder.newBuilder()
                .withRetryListener(new RetryListener() {
                    // Called after every attempt, including successful ones, so only attempts that
                    // threw are logged.
                    public <V> void onRetry(Attempt<V> $attempt) {
                        if ($attempt.hasException()) {
                            LOGGER.log(Level.WARNING, "Attempt {0} failed due to a {1} (message={2})...", new Object[] {
                                $attempt.getAttemptNumber(), $attempt.getExceptionCause().getClass().getName(),
                                $attempt.getExceptionCause().getLocalizedMessage()});
                        }
                    }
                })
                .retryIfException(exception -> !(exception instanceof InterruptedException))
                .withWaitStrategy(WaitStrategies.fixedWait(5, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(10))
                .build();

        @Override
        public ORM get() {
            // Both proxies must be registered on this proxy's facade; the settings proxy is looked
            // up by its literal name.
            EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
            SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
            // Uses the database-connection system setting when present, else the default SQLite
            // path under ${root}; EnvironmentProxy expands the macros.
            String databaseConnectionString = environment.resolveMacros(settings.getSystemSettings()
                            .getString("database-connection")
                            .orElse(ORMProxy.DEFAULT_DATABASE_CONNECTION));
            try {
                // Checked SQL and IO failures are wrapped because Supplier.get cannot throw them.
                return tryGet(databaseConnectionString);
            } catch (Exception $exception) {
                throw new RuntimeException($exception);
            }
        }

        private ORM tryGet(String $connectionString)
                throws SQLException, IOException {
            DatabaseType type = parseDatabaseType($connectionString);

            // Deferred so each retry attempt builds a new JdbcConnectionSource.
            Callable<ConnectionSource> connectionSourceSupplier;
            if (type == DatabaseType.POSTGRESQL) {
                // Wraps sequence names in double quotes in the next-value query; PostgreSQL folds
                // unquoted names to lower case, so quoting keeps mixed-case names intact.
                connectionSourceSupplier = () -> new JdbcConnectionSource($connectionString, new PostgresDatabaseType() {
                    @Override
                    public void appendSelectNextValFromSequence(StringBuilder sb, String name) {
                        // Sequence names are quoted
                        super.appendSelectNextValFromSequence(sb, "\"" + name + "\"");
                    }
                });
            } else if (type == DatabaseType.SQLITE) {
                // Everything after jdbc:sqlite: is the file path; if that file is missing, it is
                // created from the schema before any connection.
                File databaseFile = new File($connectionString.substring(ConnectionPrefixes.SQLITE.length()));
                if (!databaseFile.exists()) {
                    LOGGER.log(Level.INFO, "Database file {0} does not exist! Will create fresh database", databaseFile);
                    createSQLiteDatabase(databaseFile);
                }
                connectionSourceSupplier = () -> new JdbcConnectionSource($connectionString);
            } else {
                // Plain source for other URLs; ORMLite infers the database type from the URL.
                connectionSourceSupplier = () -> new JdbcConnectionSource($connectionString);
            }

            // DAOs built in setup share this retrying wrapper, so opening the source and getting
            // connections are both retried.
            ORM orm = new ORM(type, new RetrySupplierConnectionSource(connectionSourceSupplier, _retryer));
            // Registered first because every UseTable's getVersion and setVersion go through it.
            orm.setup(TableVersion.class);
            if (type == DatabaseType.POSTGRESQL) {
                // This first query goes through the retrying source, so a missing database
                // surfaces only after the connection retries run out. Any DBException then leads
                // to createdb and psql, and the query is not repeated.
                try {
                    orm.using(TableVersion.class).queryForAll();
                } catch (ORMProxy.DBException $exception) {
                    createPostgresDatabase(URI.create($connectionString));
                }
            }
            // Creates the version table if absent, using the retrying source.
            TableUtils.createTableIfNotExists(orm._connectionSource, TableVersion.class);
            return orm;
        }

        private DatabaseType parseDatabaseType(String $connectionString) {
            // Prefix match only; any other JDBC URL becomes OTHER.
            if ($connectionString.startsWith(ConnectionPrefixes.POSTGRESQL)) {
                return DatabaseType.POSTGRESQL;
            } else if ($connectionString.startsWith(ConnectionPrefixes.SQLITE)) {
                return DatabaseType.SQLITE;
            } else {
                return DatabaseType.OTHER;
            }
        }
    }

    /**
     * ConnectionSource that builds its real source lazily through the retryer. On a failed
     * connection request it drops that source, rebuilds it and asks again under the same retry
     * rules. The release, clear, close and status methods skip work when no source has been
     * loaded.
     */
    private static class RetrySupplierConnectionSource implements ConnectionSource {

        private final Cached.Default<ConnectionSource> _source;
        private final Retryer _retryer;

        @SuppressWarnings("unchecked")
        public RetrySupplierConnectionSource(Callable<ConnectionSource> $supplier, Retryer<ConnectionSource> $retryer) {
            _retryer = $retryer;
            // Building the source is itself retried. When the retryer gives up, the loader throws
            // a RuntimeException wrapping the ExecutionException or RetryException.
            _source = (Cached.Default<ConnectionSource>) Cached.Default.make(() -> {
                try {
                    return $retryer.call(() -> $supplier.call());
                } catch (ExecutionException | RetryException $exception) {
                    throw new RuntimeException($exception);
                }
            });
        }

        @Override
        public DatabaseConnection getReadOnlyConnection(String $string) throws SQLException {
            try {
                return _source.get().getReadOnlyConnection($string);
            } catch (SQLException $exception) {
                // A first failure switches to retryGetConnection, so a source whose connections
                // fail is replaced rather than reused.
                return retryGetConnection(() -> _source.get().getReadOnlyConnection($string));
            }
        }

        @Override
        public DatabaseConnection getReadWriteConnection(String $string) throws SQLException {
            try {
                return _source.get().getReadWriteConnection($string);
            } catch (SQLException $exception) {
                return retryGetConnection(() -> _source.get().getReadWriteConnection($string));
            }
        }

        @Override
        public void releaseConnection(DatabaseConnection $connection) throws SQLException {
            // With nothing loaded there is nothing to release, and calling get here would build a
            // source only to release into it.
            if (!_source.isLoaded()) {
                return;
            }
            _source.get().releaseConnection($connection);
        }

        @Override
        public boolean saveSpecialConnection(DatabaseConnection $connection) throws SQLException {
            return _source.get().saveSpecialConnection($connection);
        }

        @Override
        public void clearSpecialConnection(DatabaseConnection $connection) {
            if (!_source.isLoaded()) {
                return;
            }
            _source.get().clearSpecialConnection($connection);
        }

        @Override
        public DatabaseConnection getSpecialConnection(String $string) {
            return _source.get().getSpecialConnection($string);
        }

        @Override
        public void closeQuietly() {
            // Closes only a source that has been loaded.
            _source.ifLoadedThen(ConnectionSource::closeQuietly);
        }

        @Override
        public com.j256.ormlite.db.DatabaseType getDatabaseType() {
            return _source.get().getDatabaseType();
        }

        @Override
        public boolean isOpen(String $string) {
            // Reports false before any source is loaded instead of building one to ask.
            return _source.isLoaded() && _source.get().isOpen($string);
        }

        @Override
        public boolean isSingleConnection(String $string) {
            return _source.isLoaded() && _source.get().isSingleConnection($string);
        }

        @Override
        public void close() throws IOException {
            if (!_source.isLoaded()) {
                return;
            }
            _source.get().close();
        }

        /**
         * Each attempt first invalidates the cached source, so the callable's _source.get() builds
         * a new one, itself through the retryer, making the attempts nest. When retries run out,
         * the last attempt's SQLException is rethrown as it is; any other cause is wrapped in a
         * new SQLException.
         */
        private DatabaseConnection retryGetConnection(Callable<DatabaseConnection> $callable) throws SQLException {
            try {
                return (DatabaseConnection) _retryer.call(() -> {
                    _source.invalidate();
                    return $callable.call();
                });
            } catch (ExecutionException | RetryException $exception) {
                if ($exception.getCause() instanceof SQLException) {
                    throw (SQLException) $exception.getCause();
                }
                throw new SQLException($exception);
            }
        }
    }
}
