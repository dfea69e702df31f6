/*
 * Function that evaluates each macro string as a Groovy expression against variables taken from a
 * map. One shell and one binding are shared by every call.
 */
package cattura.agents.configuration.model.vos.parsing;

import com.google.common.base.MoreObjects;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Map;
import java.util.function.Function;

public class GroovyMacroResolver implements Function<String, String> {
  private final GroovyShell _shell;

  private final Binding _binding = new Binding();

  public GroovyMacroResolver(final Map<String, Object> $bindings) {
    for (Map.Entry<String, Object> variable : $bindings.entrySet()) {
      // Each entry becomes a script variable. Because the binding is shared, a script that assigns
      // an undeclared variable changes it for later calls.
      _binding.setProperty(variable.getKey(), variable.getValue());
    }

    _shell = new GroovyShell(_binding);
  }

  /**
   * Evaluates the macro as a Groovy expression; a null result yields an empty string.
   */
  @Override
  public String apply(final String $macro) {
    // For example, "1 + 2" evaluates to 3 and returns "3".
    return MoreObjects.firstNonNull(_shell.evaluate($macro), "").toString();
  }
}
