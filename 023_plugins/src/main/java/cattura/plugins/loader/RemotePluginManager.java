/*
 * Fetches a plugin from a URI into a new temporary directory, then passes that directory to the
 * inherited loadPlugins(List). That way it goes through the same loaders, dependency retries,
 * exclusions and exception handler as local plugins.
 */
package cattura.plugins.loader;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A plugin manager that also loads plugins served over http(s): a plugin jar, or a .zip of a plugin directory
 * (or of a folder of them), fetched into a fresh temporary directory and loaded from there.
 */
public class RemotePluginManager<T> extends PluginManager<T> {
  public RemotePluginManager(final Class<T> $type) {
    super($type);
  }

  public void loadPlugins(final URI $uri) {
    try {
      final Path directory = Files.createTempDirectory("plugin");
      final String path = $uri.getPath();
      // The last path segment names the file: "/x/remote.jar" gives "remote.jar", and a path
      // ending in "/" gives "", so the default plugin.jar is used.
      final String name = path.substring(path.lastIndexOf('/') + 1);
      try (InputStream in = $uri.toURL().openStream()) {
        if (name.endsWith(".zip")) unzip(in, directory);
        else Files.copy(in, directory.resolve(name.isEmpty() ? "plugin.jar" : name), StandardCopyOption.REPLACE_EXISTING);
      }
      // A downloaded jar makes the directory a plugin directory itself; an unpacked folder of
      // plugin directories does not, so its sub-directories are loaded instead.
      loadPlugins(ImmutableList.of(directory.toFile()));
    } catch (IOException $e) {
      report(new IOException("Unable to fetch plugin " + $uri, $e));
    }
  }

  private static void unzip(final InputStream $in, final Path $directory) throws IOException {
    try (ZipInputStream zip = new ZipInputStream($in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        final Path target = $directory.resolve(entry.getName()).normalize();
        // Normalizing resolves "..", so an entry such as "../x" falls outside and stops the
        // unpacking, with earlier entries already written.
        if (!target.startsWith($directory.normalize())) throw new IOException("Zip entry outside target directory: " + entry.getName());
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
