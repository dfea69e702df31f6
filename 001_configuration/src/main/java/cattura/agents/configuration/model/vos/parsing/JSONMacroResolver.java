/*
 * Resolves ${...} macros inside a JSON document. The text is parsed, each string value is
 * rewritten through a resolver function, and the result is stringified again. The resolver can be
 * a plain map lookup or any supplied function, such as the Groovy-based one.
 */
package cattura.agents.configuration.model.vos.parsing;

import cattura.utils.parsing.JSON;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jodd.template.StringTemplateParser;

public class JSONMacroResolver {
  private final StringTemplateParser _parser = new StringTemplateParser();
  private final Function<String, String> _resolver;

  /**
   * Unknown macros are left in place as "${name}".
   */
  public JSONMacroResolver(final Map<String, Object> $macros) {
    this(($macro) -> {
      // With macros {host: "a"}, the string "${host}:${port}" becomes "a:${port}".
      return $macros.containsKey($macro) ? $macros.get($macro).toString() : "${" + $macro + "}";
    });
  }

  public JSONMacroResolver(final Function<String, String> $resolver) {
    _resolver = $resolver;
  }

  public String resolve(final String $json) {
    // Parse and stringify failures propagate out of this method; nothing is caught here.
    return JSON.JSON_2.stringify(resolveParsed(JSON.JSON_2.parse($json).getOrRethrow())).getOrRethrow();
  }

  /**
   * Recursively resolves macros in every string of the parsed JSON structure.
   */
  @SuppressWarnings("unchecked")
  private Object resolveParsed(final Object $object) {
    if ($object instanceof String) {
      // Only string values are rewritten, and the result stays a string, so "${n}" with n=5
      // becomes "5", not the number 5.
      return _parser.parse((String) $object, _resolver);
    } else if ($object instanceof List) {
      List<Object> resolved = Lists.newArrayList();
      for (Object object : (List<Object>) $object) {
        resolved.add(resolveParsed(object));
      }
      return resolved;
    } else if ($object instanceof Map) {
      // A linked map keeps the input key order in the output JSON. Keys are copied unchanged;
      // macros inside keys are not resolved.
      Map<String, Object> resolved = Maps.newLinkedHashMap();
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) $object).entrySet()) {
        resolved.put(entry.getKey(), resolveParsed(entry.getValue()));
      }
      return resolved;
    } else {
      // Numbers, booleans and nulls pass through untouched.
      return $object;
    }
  }
}
