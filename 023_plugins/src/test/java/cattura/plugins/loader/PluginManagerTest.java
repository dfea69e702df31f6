/*
 * Compiles Java sources at run time into jars in plugin directories under a temporary folder,
 * loads them through PluginManager with the JSPF loader, and checks what gets listed, looked up
 * and reported. Each plugin class implements Supplier, so plugins are told apart by what get
 * returns or by class name.
 */
package cattura.plugins.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import cattura.plugins.loader.exceptions.PluginRequiresClassException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {
  /**
   * Sources and compiled classes go to the separate work folder, so only jars and plugin files
   * land in plugin directories.
   */
  @TempDir
  Path _plugins;
  @TempDir
  Path _work;

  /**
   * The parent folder is given rather than its children, so hello and other are reached as its
   * sub-directories. The exclusion of "q.Other" only drops "other", which has no plugin.json, if
   * its ID falls back to its class name.
   */
  @Test
  void loadsJarPluginsOfAFolderWithTheirSettingsAndSkipsExcludedIDs() throws Exception {
    plugin("hello", Map.of("p.Hello", "package p; public class Hello implements java.util.function.Supplier<String> { public String get() { return \"hi\"; } }"));
    write("hello/plugin.json", "{\"id\": \"hello\", \"version\": \"1.2\"}");
    write("hello/conf/settings.json", "{\"loglevel\": \"fine\", \"size\": 3}");
    plugin("other", Map.of("q.Other", "package q; public class Other implements java.util.function.Supplier<String> { public String get() { return \"no\"; } }"));

    PluginManager<Supplier> manager = new PluginManager<>(Supplier.class);
    manager.addLoader(new PluginLoader.JSPF());
    manager.setExcludePluginIDs(List.of("q.Other"));
    manager.loadPlugins(List.of(_plugins.toFile()));

    assertEquals(List.of("hi"), manager.getPlugins().stream().map(Supplier::get).collect(Collectors.toList()));
    PluginInfo<Supplier> info = manager.getPluginInfoByID("hello");
    assertEquals("1.2", info.getVersion());
    assertEquals("fine", info.getSettings().getString("loglevel").get());
    // The override replaces the size of 3 from conf/settings.json, so 4 is read back.
    info.setConfigurationOverrides(Map.of("size", 4));
    assertEquals(4, info.getSettings().getInteger("size").get());
    assertNull(manager.getPluginInfoByID("q.Other"));
  }

  @Test
  void aPluginJsonWithANullValueStillLoads() throws Exception {
    // Only the ID is checked: the null url must not stop plugin.json from being read.
    write("n/plugin.json", "{\"id\": \"n\", \"url\": null}");
    assertEquals("n", new PluginInfo<Object>(_plugins.resolve("n").toFile()).getPluginID());
  }

  /**
   * Jar a keeps only a.Needy, so its superclass b.Base is missing in the first round and a is
   * deferred. b then loads, and in the next round b's directory is on a's library path, so a
   * follows. c.Gone is never in c's jar, so c is reported once a round makes no progress.
   */
  @Test
  void pluginNeedingAnotherPluginsClassLoadsAfterItAndAMissingClassIsReported() throws Exception {
    String base = "package b; public class Base implements java.util.function.Supplier<String> { public String get() { return \"base\"; } }";
    plugin("b", Map.of("b.Base", base));
    // b.Base is compiled along so a.Needy compiles, but it is left out of the jar.
    plugin("a", Map.of("b.Base", base, "a.Needy", "package a; public class Needy extends b.Base {}"), "a.Needy");
    plugin("c", Map.of("c.Gone", "package c; public class Gone {}", "c.Lost", "package c; public class Lost extends Gone implements java.util.function.Supplier<String> { public String get() { return \"\"; } }"), "c.Lost");

    PluginManager<Supplier> manager = new PluginManager<>(Supplier.class);
    manager.addLoader(new PluginLoader.JSPF());
    Throwable[] failure = new Throwable[1];
    manager.setLoadPluginsExceptionHandler(($thread, $throwable) -> failure[0] = $throwable);
    manager.loadPlugins(List.of(_plugins.resolve("a").toFile(), _plugins.resolve("b").toFile(), _plugins.resolve("c").toFile()));

    // The order follows load order, not the order of the arguments.
    assertEquals(List.of("b.Base", "a.Needy"), manager.getPlugins().stream().map($plugin -> $plugin.getClass().getName()).collect(Collectors.toList()));
    assertInstanceOf(PluginRequiresClassException.class, failure[0]);
    // The class name arrives with dots in place of the linkage error's slashes.
    assertEquals("c.Gone", ((PluginRequiresClassException) failure[0]).getClassName());
  }

  @Test
  void remotePluginJarIsFetchedAndLoaded() throws Exception {
    plugin("remote", Map.of("r.Remote", "package r; public class Remote implements java.util.function.Supplier<String> { public String get() { return \"far\"; } }"));
    byte[] jar = Files.readAllBytes(_plugins.resolve("remote/remote.jar"));
    // Port 0 lets the system pick a free loopback port, read back when building the URI.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/remote.jar", $exchange -> {
      $exchange.sendResponseHeaders(200, jar.length);
      $exchange.getResponseBody().write(jar);
      $exchange.close();
    });
    server.start();
    try {
      RemotePluginManager<Supplier> manager = new RemotePluginManager<>(Supplier.class);
      manager.addLoader(new PluginLoader.JSPF());
      // The name ends in .jar, not .zip, so the download is saved as that file rather than
      // unpacked.
      manager.loadPlugins(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.jar"));
      // There is no plugin.json, so the lookup relies on the class name serving as ID.
      assertEquals("far", manager.getPluginInfoByID("r.Remote").getPlugin().get());
    } finally {
      server.stop(0);
    }
  }

  /**
   * Compiles the sources into the jar of plugin directory $name, keeping only the classes named (all if none).
   */
  private void plugin(final String $name, final Map<String, String> $sources, final String... $keep) throws IOException {
    Path src = Files.createTempDirectory(_work, "src");
    List<String> args = new ArrayList<>();
    for (Map.Entry<String, String> source : $sources.entrySet()) {
      Path file = src.resolve(source.getKey().replace('.', '/') + ".java");
      Files.createDirectories(file.getParent());
      args.add(Files.writeString(file, source.getValue()).toString());
    }
    Path classes = Files.createTempDirectory(_work, "classes");
    // The output option goes before the source file names.
    args.addAll(0, List.of("-d", classes.toString()));
    // Zero is the compiler's success code, so any compile error fails the test here.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

    Files.createDirectories(_plugins.resolve($name));
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(_plugins.resolve($name).resolve($name + ".jar")))) {
      // When names to keep are given, every other compiled class is left out; that is how a test
      // makes a class missing at load time.
      for (String className : $keep.length > 0 ? List.of($keep) : $sources.keySet()) {
        String entry = className.replace('.', '/') + ".class";
        jar.putNextEntry(new JarEntry(entry));
        jar.write(Files.readAllBytes(classes.resolve(entry)));
      }
    }
  }

  private void write(final String $path, final String $content) throws IOException {
    File file = _plugins.resolve($path).toFile();
    // Parent folders such as conf/ are made first, since writeString does not create them.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), $content, StandardCharsets.UTF_8);
  }
}
