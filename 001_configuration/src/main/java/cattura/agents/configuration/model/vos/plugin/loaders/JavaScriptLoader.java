/*
 * Loads JavaScript plugins by handing the actual loading to a script-based loader whose plugin
 * objects are Impl instances, each running in its own engine. Before each plugin is evaluated, its
 * engine gets the registered package imports, and the plugin object gets its configuration info
 * and any stored user settings. Scripts then call Impl to set metadata, read settings and
 * resources, register event callbacks and declare services. Values a script writes to its data
 * store are converted to JSON text and parsed back into script objects on read. Modules and
 * imports must be added before loadPlugins, because they are read when each plugin is prepared.
 */
package cattura.agents.configuration.model.vos.plugin.loaders;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.plugin.javascript.JavascriptHelpers;
import cattura.plugins.loader.PluginLoader;
import cattura.plugins.loader.exceptions.PluginRequiresClassException;
import cattura.plugins.loader.exceptions.PluginRequiresPluginException;
import cattura.plugins.loader.scripting.Modules;
import cattura.plugins.loader.scripting.ScriptingHelper;
import cattura.processor.engine.service.ServiceInspector;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class JavaScriptLoader implements  PluginLoader {
    /**
     * One engine name serves two purposes: it is passed to the delegate loader for the per-plugin
     * engines, and it creates the single static engine that ScriptValue uses for JSON conversion.
     */
    private static final String ENGINE_NAME = "rhino-nonjdk";

    /**
     * The settings proxy is kept only to look up user settings by plugin ID while each plugin is
     * prepared.
     */
    public JavaScriptLoader(SettingsProxy settingsProxy) {
        _settingsProxy = settingsProxy;
    }

    private final SettingsProxy _settingsProxy;

    public void addModule(String name, Object module) {
        _delegate.addModule(name, module);
    }

    /**
     * Each entry is pasted verbatim into an importPackage(...) call, so it must be a valid script
     * expression such as a package path; duplicates are kept and imported again.
     */
    private List<String> _imports = Lists.newArrayList();

    public void addImports(String... imports) {
        for (String imp : imports)
            _imports.add(imp);
    }

    @Override
    public <I> Optional<Collection<cattura.plugins.loader.PluginInfo<I>>> loadPlugins(
            Class<I> interfaceType,
            File directory,
            List<File> libraryDirs,
            cattura.plugins.loader.PluginInfo<I> info
    ) throws PluginRequiresClassException, PluginRequiresPluginException {
        return _delegate.loadPlugins(interfaceType, directory, libraryDirs, info);
    }

    /**
     * The anonymous subclass customises two steps of the delegate loader: creating the info
     * object, and preparing each plugin before its script loads.
     */
    private final Script<Impl> _delegate =
            new Script<Impl>(Impl.class, ENGINE_NAME) {

                @Override
                protected cattura.agents.configuration.model.vos.plugin.PluginInfo createPluginInfo(
                        Context<Impl> context
                ) {
                    // The context's info must be a PluginInfo.Configuration, or the cast throws
                    // ClassCastException; wrapping it in Impl.Info adds the service list that
                    // scripts fill through Impl.service.
                    return new Impl.Info((PluginInfo.Configuration) context.getPluginInfo());
                }

                @Override
                protected void beforeLoadingPlugin(Context<Impl> context) {
                    try {
                        ScriptEngine engine = context.getEngine();

                        if (ENGINE_NAME.equalsIgnoreCase("nashorn"))
                            engine.eval("load('nashorn:mozilla_compat.js');");

                        // Imports are evaluated in the order they were added, inside the engine of
                        // every plugin loaded afterwards; a script error in any of them aborts
                        // preparation as an unchecked exception.
                        for (String imp : _imports) {
                            engine.eval("importPackage(" + imp + ");");
                        }

                        cattura.plugins.loader.PluginInfo info = context.getPluginInfo();
                        Impl plugin = (Impl) context.getPluginInfo().getPlugin();
                        // setInfo keeps only the first non-null info, so a second preparation of
                        // the same plugin object does not replace its info.
                        plugin.setInfo((PluginInfo.Configuration)info);

                        // When the proxy has no settings for this ID, userSettings() keeps
                        // returning null.
                        _settingsProxy
                                .getUserSettingsForPluginId(info.getPluginID())
                                .ifPresent(plugin::setUserSettings);
                    } catch (ScriptException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };

    public static class Impl implements Plugin {
        /**
         * Adds a mutable list of script-declared services on top of the delegated configuration.
         */
        public static class Info extends PluginInfo.Configuration.Delegate {
            public Info(PluginInfo.Configuration delegate) {
                super(delegate);
            }

            private final List<ServiceInspector.Service> _services = Lists.newArrayList();

            @Override
            public List<ServiceInspector.Service> getServices() {
                // Returns a copy, so callers see a snapshot that does not change when more
                // services are added later.
                return ImmutableList.copyOf(_services);
            }

            @Override
            public List<ServiceInspector.Service> getServicesByName(String name) {
                // Names must match exactly and case-sensitively; when nothing matches, the result
                // is an empty unmodifiable list.
                List<ServiceInspector.Service> services = Lists.newArrayList();

                for (ServiceInspector.Service service : getServices())
                    if (service.getName().equals(name))
                        services.add(service);

                return Collections.unmodifiableList(services);
            }

            void addService(ServiceInspector.Service service) {
                _services.add(service);
            }
        }

        /**
         * This is the view that scripts receive from info(). It differs from the delegate only in
         * wrapping the data store so that script values are converted.
         */
        private static class InternalInfo extends PluginInfo.Configuration.Delegate {
            InternalInfo(PluginInfo.Configuration delegate) {
                super(delegate);
            }

            @Override
            public DataStorageProxy.Store getDataStore() {
                // A new Store wrapper is built on every call, around whatever store the delegate
                // returns at that moment.
                return new Store(super.getDataStore());
            }
        }

        /**
         * Converts values on the way in and out, so the underlying store only ever holds plain
         * Java objects or ScriptValue JSON holders, never live engine objects.
         */
        public static class Store extends DataStorageProxy.Store.Delegate {
            Store(DataStorageProxy.Store delegate) {
                super(delegate);
            }

            @Override
            public Optional<Object> get(String key) {
                return super.get(key).map(this::unbox);
            }

            @Override
            public List<Object> select(String wildcard) {
                return unbox(super.select(wildcard));
            }

            @Override
            public List<Object> select(Predicate<DataStorageProxy.Store.Item> predicate) {
                return unbox(super.select(predicate));
            }

            @Override
            public void set(String key, Object value) {
                super.set(key, box(value));
            }

            @Override
            public void setIfEmpty(String key, Object value) {
                super.setIfEmpty(key, box(value));
            }

            /**
             * Only objects whose class lives in one of the Rhino packages are converted. Null,
             * Strings, numbers and other Java objects pass through unchanged.
             */
            private Object box(Object object) {
                for (String packageName : ScriptValue.RHINO_PACKAGES) {
                    if (object != null && object.getClass().getName().startsWith(packageName)) {
                        return new ScriptValue(object);
                    }
                }
                return object;
            }

            private Object unbox(Object object) {
                if (object instanceof ScriptValue) {
                    ScriptValue boxed = (ScriptValue)object;
                    return boxed.unbox();
                }
                return object;
            }

            /**
             * Builds a new unmodifiable list and leaves the delegate's list untouched.
             */
            private List<Object> unbox(List<Object> objects) {
                return Collections
                        .unmodifiableList(objects
                                .stream()
                                .map(this::unbox)
                                .collect(Collectors.toList())
                        );
            }

            /**
             * Holds a script value as JSON text. The no-argument constructor and the setter let
             * the text be set directly without calling the engine.
             */
            public static class ScriptValue {
                /**
                 * The trailing dots make prefix matching pick only classes inside these packages,
                 * not packages that merely share the same start.
                 */
                static final List<String> RHINO_PACKAGES = ImmutableList.of(
                    "sun.org.mozilla.javascript.internal.",
                    "org.mozilla.javascript."
                );

                public ScriptValue() {}

                public ScriptValue(Object object) {
                    try {
                        // Passing a Bindings to eval uses it as the engine scope for that call
                        // only, so _$ and nativefy are visible just during this conversion.
                        _value = SCRIPT_ENGINE
                            .eval("JSON.stringify(nativefy(_$))", createTemporaryBindings(object))
                            .toString();
                    } catch (ScriptException exception) {
                        throw new RuntimeException(exception);
                    }
                }

                public void setValue(String value) {
                    _value = value;
                }

                public String getValue() {
                    return _value;
                }

                public Object unbox() {
                    try {
                        // Every call parses the text again, so each read returns a fresh script
                        // object rather than the one that was stored; standard JSON.stringify has
                        // already dropped any function-valued properties.
                        return SCRIPT_ENGINE.eval("JSON.parse(_$)", createTemporaryBindings(_value));
                    } catch (ScriptException exception) {
                        throw new RuntimeException(exception);
                    }
                }

                private static SimpleBindings createTemporaryBindings(Object value) {
                    SimpleBindings bindings = new SimpleBindings();
                    bindings.put("_$", value);
                    bindings.put("nativefy", NATIVEFY_FUNCTION);
                    return bindings;
                }

                private String _value;

                /**
                 * Created once when the class initialises and shared by every ScriptValue of every
                 * plugin, separate from the plugins' own engines.
                 */
                private static final ScriptEngine SCRIPT_ENGINE = new ScriptEngineManager().getEngineByName(ENGINE_NAME);
                private static final Object NATIVEFY_FUNCTION;

                static {
                    try {
                        // Registers the helper modules so that require('convenience') resolves. A
                        // script error here escapes static initialisation and makes the class
                        // unusable.
                        Modules modules = Modules.forEngine(SCRIPT_ENGINE);
                        
                        JavascriptHelpers.getJavaScriptHelperModules().forEach(modules::addModule);

                        // require is placed in this engine's own scope because the nativefy
                        // expression below is evaluated without temporary bindings.
                        SCRIPT_ENGINE.getBindings(ScriptContext.ENGINE_SCOPE).put("require", modules.requirer());
                        // The outer function runs once and returns a function that calls
                        // Objects.toJS(object, true); this function object is stored and later put
                        // into each set of temporary bindings.
                        NATIVEFY_FUNCTION = SCRIPT_ENGINE.eval(
                            "(function() { \r\n" +
                                "    var Objects = require('convenience').Objects;\r\n" + 
                                "    return function(object) {return Objects.toJS(object, true);};\r\n" + 
                            "})()"
                        );
                    } catch (ScriptException exception) {
                        throw new RuntimeException(exception);
                    }
                }
            }
        }

        public Impl(Script.Context<Impl> context) {
            _context = context;
            // The helper is bound to this plugin's own engine and is used later to turn service
            // handler functions into Java functions.
            _helper = ScriptingHelper.forEngine(context.getEngine());
        }

        public void setInfo(PluginInfo.Configuration info) {
            // Информация задаётся только один раз
            if (_externalInfo != null)
                return;

            // An info that is already an Info is kept as is, so services added later go into that
            // same object.
            if (info instanceof Info)
                _externalInfo = (Info) info;
            else if (info != null)
                _externalInfo = new Info(info);

            _internalInfo = new InternalInfo(info);
        }

        public PluginInfo getInfo() {
            return _externalInfo;
        }

        void setUserSettings(cattura.utils.settings.Settings settings) {
            _userSettings = settings;
        }

        /**
         * Lets a script override metadata. Both ID keys are checked, with "pluginID" applied
         * second, so {id: "a", pluginID: "b"} ends with ID "b". A key that is present but set to
         * null throws NullPointerException.
         */
        public void info(Map info) {
            if (info.containsKey("id"))
                _externalInfo.setPluginID(info.get("id").toString());

            if (info.containsKey("pluginID"))
                _externalInfo.setPluginID(info.get("pluginID").toString());

            if (info.containsKey("title"))
                _externalInfo.setTitle(info.get("title").toString());

            if (info.containsKey("copyright"))
                _externalInfo.setCopyright(info.get("copyright").toString());
        }

        /**
         * Returns the internal view whose data store converts script values, not the external
         * Info.
         */
        public PluginInfo info() {
            return _internalInfo;
        }

        public cattura.utils.settings.Settings userSettings() {
            return _userSettings;
        }

        public cattura.utils.settings.Settings systemSettings() {
            return _internalInfo.getSettings();
        }

        /**
         * Resources come from the external info, so this fails until setInfo has stored a non-null
         * info.
         */
        public cattura.plugins.loader.PluginInfo.Resource resource(String... path) {
            if (_externalInfo != null)
                return _externalInfo.getResource(path);

            throw new IllegalStateException("No plugin info!");
        }

        /**
         * fire is given no argument here, so every callback registered for load receives null.
         */
        @On.Load
        public void onLoad() {
            fire(On.Load.class);
        }

        public void onLoad(EventHandler callback) {
            on(On.Load.class, event -> callback.accept(event));
        }

        @On.ProxyRegistered
        public void onProxyRegistered() {
            fire(On.ProxyRegistered.class);
        }

        public void onProxyRegistered(EventHandler callback) {
            on(On.ProxyRegistered.class, event -> callback.accept(event));
        }

        /**
         * The event object is forwarded as the single argument to callbacks registered for
         * On.Event.
         */
        @Processor.Subscribe(type = cattura.agents.configuration.model.vos.events.Event.class)
        public void onEvent(cattura.agents.configuration.model.vos.events.Event event) {
            fire(On.Event.class, event);
        }

        public void onEvent(EventHandler callback) {
            on(On.Event.class, event -> callback.accept(event));
        }

        /**
         * Matches either the full or the simple class name: "Foo" and "com.example.Foo" both
         * select events of class com.example.Foo.
         */
        public void onEvent(String eventType, EventHandler callback) {
            on(On.Event.class, (Consumer<cattura.agents.configuration.model.vos.events.Event>) event -> {
                if (event.getClass().getName().equals(eventType) || event.getClass().getSimpleName().equals(eventType))
                    callback.accept(event);
            });
        }

        /**
         * Parses the script's description into a Service and adds it to the external info; it
         * needs setInfo to have run first.
         */
        public void service(Map description) {
            _externalInfo.addService(new Service(description, _helper, _externalInfo.getLogger()));
        }

        private Info _externalInfo;
        private InternalInfo _internalInfo;
        private final Script.Context<Impl> _context;
        private ScriptingHelper _helper;
        private cattura.utils.settings.Settings _userSettings;

        public class Service extends ServiceInspector.Service.Abstract {
            /**
             * The description must include a "parameters" list, or the loop throws. Name, handler
             * and each parameter name are read as given, and missing descriptions default to an
             * empty string.
             */
            Service(Map description, ScriptingHelper helper, java.util.logging.Logger logger) {
                setName((String)description.get("name"));
                setDescription((String)description.getOrDefault("description", ""));

                List<Parameter> params = Lists.newArrayList();
                
                for (Map<String, Object> child : (List<Map<String, Object>>)description.get("parameters")) {
                    Class type = Object.class;
                    String typeName = (String)child.getOrDefault("type", "java.lang.Object");
                    
                    try {
                        // Class.forName only finds class names, so a type such as "int" or a
                        // misspelt name logs a warning and the parameter falls back to Object.
                        type = Class.forName(typeName);
                    } catch (ClassNotFoundException exception) {
                        logger.log(
                            Level.WARNING, 
                            "Unable to resolve type name \"{0}\"", 
                            typeName
                        );
                    }
                    
                    params.add(
                        new Parameter(
                            (String)child.get("name"),
                            (String)child.getOrDefault("description", ""),
                            type
                        )
                    );
                }

                setParameters(params);
                
                _handler = helper.wrapScriptFunction(description.get("handler"));
            }

            @Override
            public Object invoke(List<Object> arguments) {
                // The argument list is spread into an array and passed to the wrapped script
                // function, whose return value is returned unchanged.
                return _handler.apply(arguments.toArray());
            }

            private final Function<Object[], ?> _handler;
        }

        /**
         * Callbacks are keyed by the marker annotation of each event. Copy-on-write lists let
         * firing iterate over a snapshot even if a callback registers another during dispatch.
         */
        private Map<Class<? extends Annotation>, List<Consumer>> _callbacks = Maps.newConcurrentMap();

        private void on(Class<? extends Annotation> event, Consumer callback) {
            if (!_callbacks.containsKey(event))
                _callbacks.put(event, Lists.newCopyOnWriteArrayList());

            _callbacks.get(event).add(callback);
        }

        private void fire(Class<? extends Annotation> event, Object... arguments) {
            if (!_callbacks.containsKey(event))
                return;

            // Only the first argument is delivered; with none, callbacks get null.
            Object argument = arguments.length > 0 ? arguments[0] : null;

            _callbacks.get(event).forEach(callback -> callback.accept(argument));
        }
    }

    /**
     * A single-argument callback type that script functions are passed as when they register for
     * events.
     */
    public interface EventHandler {
        void accept(Object arg);
    }
}
