package cattura.plugins.loader.scripting;

import java.util.function.Function;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Lets Java call the functions of one script engine.
 */
public class ScriptingHelper {
  /**
   * Wraps a function into an object whose method "invoke" calls it, with Java maps and lists among the
   * arguments turned into script objects and arrays. The call goes through a script method, because an engine
   * may call a bare function object only from inside a running script.
   */
  private static final String HOLDER_FACTORY = "(function () {\n" +
      "  function toScript(value) {\n" +
      "    var result, i;\n" +
      "    if (value instanceof java.util.Map) {\n" +
      "      result = {};\n" +
      "      for (i = value.entrySet().iterator(); i.hasNext();) { var entry = i.next(); result[String(entry.getKey())] = toScript(entry.getValue()); }\n" +
      "      return result;\n" +
      "    }\n" +
      "    if (value instanceof java.util.List) {\n" +
      "      result = [];\n" +
      "      for (i = value.iterator(); i.hasNext();) result.push(toScript(i.next()));\n" +
      "      return result;\n" +
      "    }\n" +
      "    return value;\n" +
      "  }\n" +
      "  return { hold: function (f) { return { invoke: function () { return f.apply(null, Array.prototype.map.call(arguments, toScript)); } }; } };\n" +
      "})()";

  private final ScriptEngine _engine;
  private final Object _holderFactory;

  private ScriptingHelper(final ScriptEngine $engine) {
    _engine = $engine;
    try {
      _holderFactory = $engine.eval(HOLDER_FACTORY);
    } catch (ScriptException $e) {
      throw new IllegalStateException($e);
    }
  }

  public static ScriptingHelper forEngine(final ScriptEngine $engine) {
    return new ScriptingHelper($engine);
  }

  /**
   * @param $function A function object of this helper's engine.
   *
   * @return A Java function that calls it with the given arguments and returns its result.
   */
  public Function<Object[], ?> wrapScriptFunction(final Object $function) {
    final Object holder = invoke(_holderFactory, "hold", $function);
    return $arguments -> invoke(holder, "invoke", $arguments);
  }

  private Object invoke(final Object $object, final String $method, final Object... $arguments) {
    try {
      return ((Invocable) _engine).invokeMethod($object, $method, $arguments);
    } catch (ScriptException | NoSuchMethodException $e) {
      throw new IllegalStateException("Script function failed: " + $e.getMessage(), $e);
    }
  }
}
