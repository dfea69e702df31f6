/*
 * Converts between a generic map and java.util.Properties in both directions, storing every key
 * and value as its toString() text on the way in and keeping only String-typed entries on the way
 * out.
 */
package cattura.agents.configuration.model.utilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class ConfigUtilities {
  /**
   * Warning: Properties only accept String keys!
   */
  public static Properties mapToProperties(Map<String, Object> map) {
    final Properties properties = new Properties();
    final Set<Map.Entry<String, Object>> set = map.entrySet();
    for (final Map.Entry<String, Object> entry : set) {
      if (entry.getKey() == null) {
        Logger
            .getLogger(ConfigUtilities.class.getName())
            .info("Warning: Value of " + entry.getValue().toString() + " is null!");
        properties.setProperty("null", entry.getValue().toString());

        continue;
      }
      if (entry.getValue() == null) {
        Logger
            .getLogger(ConfigUtilities.class.getName())
            .info("Warning: Value of " + entry.getKey().toString() + " is null!");
        properties.setProperty(entry.getKey().toString(), "null");

        continue;
      }
      properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
    }
    return properties;
  }

  public static Map<String, String> propertiesToMap(Properties properties) {
    final Map<String, String> map = new LinkedHashMap<String, String>();
    // stringPropertyNames also picks up keys from the defaults and skips any entry whose key or
    // value isn't a String; the map's order follows that set's iteration, not file order.
    for (final String key : properties.stringPropertyNames()) {
      map.put(key, properties.getProperty(key));
    }
    return map;
  }
}
