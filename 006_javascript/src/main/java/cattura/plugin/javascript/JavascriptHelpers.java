package cattura.plugin.javascript;

import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jodd.io.FileNameUtil;

public class JavascriptHelpers {
    /**
     * Returns a map of all of the helper module scripts, keyed by the base name of the script file.  The script text
     * is the value in the returned map.  Every file with a .js extension under the code base root is included.
     *
     * @return the helper module scripts by base name
     */
    public static Map<String, Object> getJavaScriptHelperModules() {
        // If the location could not be turned into a URI, get() on the empty Optional throws
        // NoSuchElementException.
        return getCodeBaseRoot()
            .map(codeBaseRoot -> {
                try {
                    // Running from a class directory reads the files directly. Anything else, such
                    // as a jar, is opened as a zip archive.
                    return codeBaseRoot.isDirectory() ?
                        getJavaScriptHelperModulesFromDirectory(codeBaseRoot) : getJavaScriptHelperModulesFromZip(codeBaseRoot);
                } catch (IOException exception) {
                    // The lambda cannot throw checked exceptions, so IOException is rethrown
                    // unchecked.
                    throw new RuntimeException(exception);
                }
            }).get();
    }

    private static Map<String, Object> getJavaScriptHelperModulesFromDirectory(File codeBaseRoot) throws IOException {

        // The walk is recursive and keys drop the directory. Two .js files with the same base name
        // in different folders make toMap throw IllegalStateException.
        try (Stream<Path> paths = Files.walk(codeBaseRoot.toPath())) {
            return paths
                .filter(path -> path.toString().endsWith(".js"))
                .map(path -> {
                    try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(path))) {
                        // Script text is decoded with the platform default charset.
                        return (Map.Entry<String, Object>) new AbstractMap.SimpleImmutableEntry(
                            FileNameUtil.getBaseName(path.getFileName().toString()),
                            CharStreams.toString(reader)
                        );
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    private static Map<String, Object> getJavaScriptHelperModulesFromZip(File codeBaseRoot) throws IOException {

        try (ZipFile zip = new ZipFile(codeBaseRoot)) {

            return Collections.list(zip.entries()).stream()
                .filter(zipEntry -> zipEntry.getName().endsWith(".js"))
                .map(zipEntry -> {
                    try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(zipEntry))) {
                        // Entry names carry their folder path, but only the base name is kept, so the
                        // duplicate-key rule above applies here too.
                        return (Map.Entry<String, Object>) new AbstractMap.SimpleImmutableEntry(
                            FileNameUtil.getBaseName(zipEntry.getName()),
                            CharStreams.toString(reader)
                        );
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    /**
     * Finds the root of the code that we are running in.  This can either be a jar file or a directory.  If it
     * is the root directory, just use it as it is.  If it is a jar file, treat it like a zip file and extract out the
     * .js files inside of it.
     *
     * @return an `Optional` containing the code base root (either a jar file or a directory), or an empty `Optional`
     * if its location cannot be converted to a URI
     */
    private static Optional<File> getCodeBaseRoot() {
        try {
            // URI.getPath() decodes escapes such as %20, so locations containing spaces still name
            // a real file.
            return Optional.of(new File(
                JavascriptHelpers.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI().getPath()));
        } catch (URISyntaxException exception) {
            return Optional.empty();
        }
    }
}
