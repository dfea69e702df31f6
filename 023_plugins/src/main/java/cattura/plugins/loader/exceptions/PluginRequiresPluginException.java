package cattura.plugins.loader.exceptions;

import java.util.Collection;

/**
 * A plugin could not be loaded because plugins it depends on are not loaded.
 */
public class PluginRequiresPluginException extends Exception {
  public PluginRequiresPluginException(final String $pluginID, final Collection<String> $missing) {
    super("Plugin " + $pluginID + " requires plugins " + $missing);
  }
}
