/*
 * Checks that a script plugin, a folder holding plugin.json and main.js, is loaded through a
 * PluginManager and can require modules added to its loader. The script passes a function to
 * Greeter.greet, and the test then calls that function and checks the text it returns.
 */
package cattura.plugins.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cattura.plugins.loader.scripting.ScriptingHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptLoaderTest {
  public static class Greeter {
    private final PluginLoader.Script.Context<Greeter> _context;
    private Function<Object[], ?> _greet;

    public Greeter(final PluginLoader.Script.Context<Greeter> $context) {
      _context = $context;
    }

    public void greet(final Object $function) {
      // Wraps the script function for the context's engine so that Java code can call it with an
      // argument array.
      _greet = ScriptingHelper.forEngine(_context.getEngine()).wrapScriptFunction($function);
    }
  }

  @Test
  void scriptPluginIsBuiltAndRunWithItsModules(@TempDir final Path $dir) throws Exception {
    Files.createDirectories($dir.resolve("greeter"));
    Files.writeString($dir.resolve("greeter/plugin.json"), "{\"id\": \"greeter\"}");
    Files.writeString($dir.resolve("greeter/main.js"),
        "var hello = require('words').hello;\n" +
        "plugin.greet(function (name) { return hello + ', ' + name + require('marks').get('end'); });");

    PluginLoader.Script<Greeter> loader = new PluginLoader.Script<>(Greeter.class, "rhino-nonjdk");
    loader.addModule("words", "exports.hello = 'Hello';");
    loader.addModule("marks", Map.of("end", "!"));
    PluginManager<Greeter> manager = new PluginManager<>(Greeter.class);
    manager.addLoader(new PluginLoader.JSPF());
    manager.addLoader(loader);
    manager.loadPlugins(List.of($dir.toFile()));

    Greeter greeter = manager.getPluginInfoByID("greeter").getPlugin();
    // Expected text: 'Hello' from the words module, then ', ', then the name, then '!' from the
    // marks map.
    assertEquals("Hello, Ann!", greeter._greet.apply(new Object[]{"Ann"}).toString());
  }
}
