package cattura.plugins.loader.exceptions;

/**
 * A plugin could not be loaded because a class it needs is on none of its class paths.
 */
public class PluginRequiresClassException extends Exception {
  private final String _className;

  public PluginRequiresClassException(final String $className, final Throwable $cause) {
    super("Plugin requires class " + $className, $cause);
    _className = $className;
  }

  public String getClassName() {
    return _className;
  }
}
