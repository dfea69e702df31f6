package cattura.plugins.loader.scripting;

import java.util.function.Function;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Lets Java call the functions of one script engine.
 */
public class ScriptingHelper {
  private final ScriptEngine _engine;

  private ScriptingHelper(final ScriptEngine $engine) {
    _engine = $engine;
  }

  public static ScriptingHelper forEngine(final ScriptEngine $engine) {
    return new ScriptingHelper($engine);
  }

  /**
   * @param $function A function object of this helper's engine.
   *
   * @return A Java function that calls it with the given arguments (and no "this") and returns its result.
   */
  public Function<Object[], ?> wrapScriptFunction(final Object $function) {
    return $arguments -> {
      final Object[] callArguments = new Object[$arguments.length + 1];
      System.arraycopy($arguments, 0, callArguments, 1, $arguments.length);
      try {
        return ((Invocable) _engine).invokeMethod($function, "call", callArguments);
      } catch (ScriptException | NoSuchMethodException $e) {
        throw new IllegalStateException("Script function failed: " + $e.getMessage(), $e);
      }
    };
  }
}
