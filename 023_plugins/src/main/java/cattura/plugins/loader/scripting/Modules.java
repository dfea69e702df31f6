package cattura.plugins.loader.scripting;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * The modules that the scripts of one engine get through require(name). A module is either script source, run
 * once CommonJS style (it fills "exports" or sets "module.exports"), or any other object, handed out as it is.
 */
public class Modules {
  private final ScriptEngine _engine;
  private final Map<String, Object> _modules = Maps.newConcurrentMap();
  private final Map<String, Object> _exports = Maps.newConcurrentMap();

  private Modules(final ScriptEngine $engine) {
    _engine = $engine;
  }

  public static Modules forEngine(final ScriptEngine $engine) {
    return new Modules($engine);
  }

  public Modules addModule(final String $name, final Object $module) {
    _modules.put($name, $module);
    _exports.remove($name);
    return this;
  }

  /**
   * @return The exports of the named module.
   */
  public synchronized Object require(final String $name) {
    if (!_exports.containsKey($name)) {
      if (!_modules.containsKey($name)) throw new IllegalArgumentException("No module named " + $name);
      final Object module = _modules.get($name);
      _exports.put($name, module instanceof String ? evaluate((String) module) : module);
    }
    return _exports.get($name);
  }

  /**
   * @return The script function require(name) of this engine, to be bound as the script global "require".
   */
  public Object requirer() {
    try {
      final Object factory = _engine.eval("(function (modules) { return function require(name) { return modules.require(name); }; })");
      return ScriptingHelper.forEngine(_engine).wrapScriptFunction(factory).apply(new Object[]{this});
    } catch (ScriptException $e) {
      throw new IllegalStateException($e);
    }
  }

  private Object evaluate(final String $source) {
    try {
      return _engine.eval("(function () { var module = { exports: {} }, exports = module.exports;\n" + $source + "\n;return module.exports; })()");
    } catch (ScriptException $e) {
      throw new IllegalStateException("Module failed: " + $e.getMessage(), $e);
    }
  }
}
