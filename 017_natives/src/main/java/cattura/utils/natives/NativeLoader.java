package cattura.utils.natives;

import cattura.utils.data_structures.Either;
import cattura.utils.data_structures.Tuple;
import cattura.utils.os.OSSystemState;
import cattura.utils.validators.Validate;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import lombok.Data;
import lombok.SneakyThrows;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds a native library as a file or as a class resource and loads it into the JVM. A resource is
 * first copied to a temp file, because loading needs a real file path.
 */
public class NativeLoader {

    /**
     * isInJar is true for anything found through Class.getResource and false for a plain file.
     * Only the former is copied to a temp file before loading.
     */
    public static final class JarURL {
        private final URL _url;
        private final boolean _isInJar;

        public JarURL(URL url, boolean isInJar) {
            _url = url;
            _isInJar = isInJar;
        }

        public URL url() { return _url; }
        public boolean isInJar() { return _isInJar; }

        @Override
        public String toString() {
            return "NativeLoader.JarURL(_url=" + _url + ", _isInJar=" + isInJar() + ")";
        }
    }

    @Data
    public static class GuessedURLs {
        private final List<JarURL> _valid;
        private final List<String> _invalid;

        public GuessedURLs(List<JarURL> valid, List<String> invalid) {
            _valid = valid;
            _invalid = invalid;
        }

        public List<JarURL> getValid() { return _valid; }

        public List<String> getInvalid() { return _invalid; }
    }

    public interface KNOWN_LIB_EXTENSIONS {
        String[] WIN = { "dll" };
        String[] MAC = { "dylib" };
        String[] LINUX = { "so" };
    }

    private static final String NAME = NativeLoader.class.getName();
    private static final Logger LOGGER;

    static {
        LOGGER = Logger.getLogger(NAME);
    }

    public static final int DEFAULT_CHUNK_SIZE_IN_BYTES = 1024;

    public static Object LOCK = new Object();


    /**
     * Loads a native library ({@param libName}), if found on the path or as a resource of {@param loadFrom}.
     * <p>
     * When loading from a resource inside a jar, the resource is copied to a temp file whose
     * name is {@param libName} with everything but the file name stripped. E.g.:
     * {@code
     * path/to/lib/Libname.dylib -> Libname
     * Libname.dylib             -> Libname
     * }
     * Note, brackets {} are reserved meta chars for the logger.
     *
     * @param libName   the name the file, including extension
     * @param loadFrom  the class to load the resource from, if not found on path
     * @return          the url of the loaded library, else an error
     * @see #load(String, java.lang.Class, int)
     * @see #loadAny(java.util.List)
     */
    public static Either<JarURL> load(String libName, Class<?> loadFrom) {
        return load(libName, loadFrom, DEFAULT_CHUNK_SIZE_IN_BYTES);
    }
    /**
     * @see #load(String, java.lang.Class)
     */
    public static Either<JarURL> load(String libName, Class<?> loadFrom, int chunkSizeInBytes) {
        // Guesses come in order: an existing file named libName on its own, otherwise resources of
        // loadFrom. The first guess that loads wins and later ones are not tried.
        GuessedURLs resolvedLibnames = guessResolvedLibnameForClass(libName, loadFrom);
        if (resolvedLibnames.getValid().isEmpty()) {
            LOGGER.log(Level.WARNING,
                    "Failed to resolve native library ({0}) because each of the guesses returned invalid files ({1}).",
                    new Object[] {
                        libName,
                        resolvedLibnames.getInvalid()
                    });
            return Either.make(new Exception("Failed to resolve native library (" + libName
                    + ") because each of the guesses returned invalid files (" + resolvedLibnames.getInvalid()
                    + ")"));
        } else {
            for (JarURL resolvedURL : resolvedLibnames.getValid()) {
                if (loadResource(resolvedURL, loadFrom, chunkSizeInBytes)) {
                    return Either.make(resolvedURL);
                }
            }
        }
        return Either.make(new Exception("Failed to"));
    }


    public static boolean loadResource(JarURL jarUrl, Class<?> loadFrom, int chunkSizeInBytes) {
        final String path = jarUrl.url().getPath();
        Either<Void> wasLoaded;
        if (jarUrl.isInJar()) {
            Either<String> strippedMaybe = stripAllButName(path);
            if (strippedMaybe.hasError()) {
                LOGGER.warning("Failed to strip contents from $libName.");
                return false;
            }
            else {
                final File temp;
                try {
                    // The temp name is the stripped name plus random characters and the default
                    // ".tmp" suffix. createTempFile rejects prefixes shorter than three characters
                    // with an IllegalArgumentException, which this catch also handles.
                    temp = File.createTempFile(strippedMaybe.getVal(), null);
                } catch (IOException | IllegalArgumentException ex) {
                    LOGGER.log(Level.WARNING, "Failed to create temp file.", ex);
                    return false;
                }

                if (!writeFromTo(jarUrl.url(), temp, chunkSizeInBytes)) {
                    LOGGER.log(Level.WARNING, "Cannot load natives for ({0}) because cannot write file to ({1}).",
                            new Object[] { path, temp.getAbsolutePath() });
                    return false;
                }

                // The temp path always holds a dot and a separator, so load() takes the
                // System.load branch with the full path.
                wasLoaded = load(temp.getPath());
                // The library stays loaded after its file is removed. If removal fails, for
                // example while the OS holds the file open, it is deferred to JVM exit.
                if (!temp.delete()) {
                    temp.deleteOnExit();
                }
            }
        }
        else {
            // A plain file's URL path is passed with its escapes decoded. With a dot or separator
            // it goes to System.load, which requires an absolute path.
            String filePath;
            try {
                filePath = jarUrl.url().toURI().getPath();
            } catch (URISyntaxException ex) {
                filePath = null;
            }
            wasLoaded = load(filePath != null ? filePath : path);
        }

        if (!wasLoaded.hasError()) {
            return true;
        }
        else {
            LOGGER.log(Level.WARNING, "Could not load nativeLib ({0}) for class ({1}) because {2}.",
                        new Object[] { path, loadFrom, wasLoaded.getException() });
            return false;
        }
    }

    /**
     * Load at the first lib found (and parsed correctly).
     *
     * @param urls the url to try and load from
     * @return  true if successful, else false
     */
    public static boolean loadAny(List<URL> urls) {
        // Only URLs whose path names an existing local file are tried, so resources inside a jar
        // are skipped. The first one that loads stops the loop.
        for (URL url : urls) {
            if (urlExists(url) && !load(url.getPath()).hasError()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Loads a native library ({@param libName}) which is determined as stripped if
     * doesn't have an extension, slashes, backslashes, or reserved chars like {@literal :}.
     *
     * @param libName   the name of the library to load
     * @return          an empty value if no error else the {@link UnsatisfiedLinkError}
     */
    public static Either<Void> load(final String libName) {
        // Runs with this class's own permissions when a SecurityManager is active, so callers
        // further up the stack need not hold the link permission.
        return AccessController.doPrivileged(new PrivilegedAction<Either<Void>>() {
            @Override
            public final Either<Void> run() {
                try {
                    // A bare name such as "foo" goes through System.loadLibrary, which maps it to
                    // the platform file name (libfoo.so, foo.dll) and searches java.library.path.
                    // Anything else must be an absolute path for System.load.
                    if (isStripped(libName)) {
                        System.loadLibrary(libName);
                    }
                    else {
                        System.load(libName);
                    }
                    // Void has no instance, so a null value marks success.
                    return Either.make(null);
                }
                catch (UnsatisfiedLinkError oops) {
                    // Only link failures become an error value; SecurityException and other
                    // throwables still propagate.
                    return Either.make(oops);
                }
            }
        });
    }

    public static boolean writeFromTo(URL url, File target, int chunkSizeInBytes) {
        if (url == null) {
            LOGGER.log(Level.WARNING, "Cannot write from URL ({0}) to ({1}) because url does not exist.",
                    new Object[] { url, target });
            return false;
        }

        // FileOutputStream truncates its target, so copying a file onto itself would erase the
        // source before it is read. The comparison ignores case.
        if (url.getPath().equalsIgnoreCase(target.getAbsolutePath())) {
            LOGGER.log(Level.WARNING, "Cannot write from ({0}) to ({1}) because they are the same path.",
                    new Object[] { url.getPath(), target.getAbsolutePath() });
            return false;
        }


        try {
            // The boolean result is ignored: an existing file is reused and overwritten by the
            // stream below.
            target.createNewFile();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to create new file at (" + target.getAbsolutePath() + ")", ex);
            return false;
        }

        final Tuple.Maybe<InputStream> inputStream = getStream(url);
        final Tuple.Maybe<FileOutputStream> fos = getStream(target);
        if (inputStream.getType() == Tuple.Maybe.TYPE.TRUE
                && fos.getType() == Tuple.Maybe.TYPE.TRUE) {
            return writeFromTo(inputStream.getVal(), fos.getVal(), chunkSizeInBytes, true);
        }
        if (inputStream.getType() == Tuple.Maybe.TYPE.TRUE) {
            assureStreamsClosed(inputStream.getVal());
        }
        if (fos.getType() == Tuple.Maybe.TYPE.TRUE) {
            assureStreamsClosed(fos.getVal());
        }
        LOGGER.log(Level.SEVERE, "Failed to create get a input or output stream for target ({0})",
                   target.getAbsolutePath());
        return false;
    }

    public static boolean writeFromTo(InputStream input,
                                      FileOutputStream output,
                                      int chunkSizeInBytes, boolean closeStreams)
    {
        final byte[] array = new byte[chunkSizeInBytes];
        try {
            // read returns -1 at end of stream, which ends the loop. A chunk size of 0 makes read
            // return 0, so nothing is copied and true is returned; a negative size throws before
            // the try.
            for (int i = input.read(array); i > 0; i = input.read(array)) {
                output.write(array, 0, i);
            }
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        finally {
            // With closeStreams set, both streams are closed on success and on failure alike.
            if (closeStreams) {
                assureStreamsClosed(input, output);
            }
        }
        return false;
    }

    /**
     * Nulls are skipped and close failures swallowed, so one failing stream never stops the rest
     * from being closed.
     */
    public static void assureStreamsClosed(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException e) {}
        }
    }

    /**
     * If an invalid native lib name is passed, no guesses are returned. Else, try to
     * resolve {@param libPath} as a file, then as resources of {@param loadFrom}.
     *
     * @param loadFrom when not null, we will use {@code Class.getResource} to check for the
     *                 resource if the lib cannot be resolved as a libPath
     */
    @SneakyThrows
    public static GuessedURLs guessResolvedLibnameForClass(String libPath, Class<?> loadFrom) {
        // Both lists are mutable and handed directly to GuessedURLs.
        List<JarURL> guessResolved = Lists.newArrayList();
        List<String> invalidGuesses = Lists.newArrayList();

        if (!Validate.isValid(libPath)) {
            return new GuessedURLs(guessResolved, invalidGuesses);
        }

        File libFile = new File(libPath);
        if (libFile.exists()) {
            // toURL's checked MalformedURLException escapes undeclared through @SneakyThrows. An
            // existing file short-circuits: it becomes the only valid guess and is not treated as
            // a resource.
            guessResolved.add(new JarURL(libFile.toURI().toURL(), false));
            return new GuessedURLs(guessResolved, invalidGuesses);
        }
        else {
            invalidGuesses.add(libFile.getAbsolutePath());
        }

        // without a class there is nothing to look up resources from
        if (loadFrom == null)  {
            return new GuessedURLs(guessResolved, invalidGuesses);
        }

        // Without a leading "/" getResource resolves relative to loadFrom's package; with one, it
        // resolves from the classpath root. guessLibnameUsingOsInfo never returns null, which
        // ImmutableList.of would reject.
        List<String> guesses =
                ImmutableList.of(libPath,
                                 "/" + libPath,
                                 guessLibnameUsingOsInfo(libPath),
                                 "/" + guessLibnameUsingOsInfo(libPath)
                );
        for (String guess : guesses) {
            URL url = loadFrom.getResource(guess);
            if (url != null) {
                guessResolved.add(new JarURL(url, true));
            }
            else {
                invalidGuesses.add(guess);
            }
        }
        return new GuessedURLs(guessResolved, invalidGuesses);
    }


    public static boolean urlExists(URL url) {
        // Jar resources fail this test because their URL path does not name a file on disk.
        return url != null && !url.getPath().isEmpty()
                    && new File(url.getPath()).exists();
    }


    public static String guessLibnameUsingOsInfo(String libraryName) {
        if (libraryName == null || libraryName.isEmpty()) return "";

        // For example, "foo" gives "libfoo64.so" on 64-bit Unix and "foo64.dll" on 64-bit Windows.
        // Any other OS yields "".
        String arch = OSSystemState.isArch64() ? "64" : "32";
        String libname
                = OSSystemState.isUnix()
                    ? "lib" + libraryName + arch + ".so"
                    : OSSystemState.isWindows()
                        ? libraryName + arch + ".dll"
                        : "";
        return libname;
    }

    public static Tuple.Maybe<InputStream> getStream(URL url) {
        InputStream stream = null;
        try {
            stream = url.openStream();
            Tuple.Maybe<InputStream> retVal = Tuple.Maybe.TYPE.TRUE.asMaybe();
            retVal.setVal(stream);
            return retVal;
        } catch (IOException ex) {
            // stream is still null here when openStream threw, and assureStreamsClosed tolerates
            // that.
            assureStreamsClosed(stream);
            return Tuple.Maybe.TYPE.FALSE.asMaybe("IO Exception.");
        }
    }
    public static Tuple.Maybe<FileOutputStream> getStream(File target) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(target);
            Tuple.Maybe<FileOutputStream> retVal = Tuple.Maybe.TYPE.TRUE.asMaybe();
            retVal.setVal(stream);
            return retVal;
        } catch (IOException ex) {
            assureStreamsClosed(stream);
            return Tuple.Maybe.TYPE.FALSE.asMaybe("IO Exception.");
        }
    }

    public static Either<String> stripAllButName(String libPath) {
        if (!Validate.isValid(libPath)) {
            return Either.make(new RuntimeException("LibPath ("+libPath+") isn't valid."));
        }
        // Only the first dot splits: "path/to/libfoo.so.1" gives "libfoo". A leading dot, as in
        // ".hidden", keeps the whole name.
        String name = new File(libPath).getName();
        int indexOfDot = name.indexOf(".");
        return Either.make(
                indexOfDot > 0 ? name.substring(0, indexOfDot) : name);
    }
    /**
     * "foo" is stripped; "libfoo.so" and "C:\libs\foo" are not. A null name throws
     * NullPointerException.
     */
    public static boolean isStripped(String libName) {
        return !libName.contains(".")
                && !libName.contains("/")
                && !libName.contains("\\")
                && !libName.contains(":");
    }

    public static class LibraryMultiton {
        public static final String NAME = LibraryMultiton.class.getName();
        public static Logger LOGGER = Logger.getLogger(NAME);

        /**
         * Keyed by the runtime subclass, so each subclass loads its libraries once. Values are
         * always true and only key presence is checked.
         */
        private static final Map<Class<? extends LibraryMultiton>, Boolean>
                _loadedLibs = new HashMap<>();

        /**
         * @return true if the library is now loaded
         */
        public final boolean load(String... nativeLibNames) {
            // getClass() is the concrete subclass, so that subclass's resources are searched and
            // its flag is set.
            Class<? extends LibraryMultiton> clazz = getClass();
            if (isClassNativeLoaded(clazz)) {
                LOGGER.log(Level.INFO, "Class {0} is already loaded.", clazz);
                return true;
            }

        // Names are tried in order and the first that loads ends the search; null names are
        // skipped.
        for (final String nativeLib : nativeLibNames) {
            if (nativeLib != null && NativeLoader.load(nativeLib, clazz, DEFAULT_CHUNK_SIZE_IN_BYTES).hasValue()) {
                synchronized (_loadedLibs) {
                    _loadedLibs.put(clazz, true);
                }
        return true;
            }
        }

        // Builds a message such as "Failed to load any library of [a, b]."
        boolean doneFirst = false;
        StringBuilder logEntry = new StringBuilder("Failed to load any library of [");
        for (String nativeLib : nativeLibNames){
            if (!doneFirst) {
                doneFirst = true;
            } else {
                logEntry.append(", ");
            }
            logEntry.append(nativeLib);
        }
        logEntry.append("].");
        LOGGER.warning(logEntry.toString());
        return false;
        }

        /**
         * Calls {@link #load(String...)}, returning false if it throws a {@link RuntimeException}.
         *
         * @return true if the library is now loaded
         */
        public final boolean safeLoad(String... nativeLibNames) {
            try {
                return load(nativeLibNames);
            } catch (RuntimeException ignore) {
                return false;
            }
        }


        public final boolean isLibraryLoaded() {
            synchronized (_loadedLibs) {
                return _loadedLibs.containsKey(getClass());
            }
        }

        private static boolean isClassNativeLoaded(Class<? extends LibraryMultiton> clazz) {
            synchronized (_loadedLibs) {
                return _loadedLibs.containsKey(clazz);
            }
        }


        public static String defaultLibName(String name) {
            // For example, "foo" on a 64-bit JVM on macOS gives "foo64.dylib". Anything that is
            // neither Windows nor Mac gets "so". This checks the JVM's architecture.
            final String arch = OSSystemState.isJVMArch64() ? "64" : "32";
            final String extension = OSSystemState.isWindows()
                                    ? "dll"
                                    : OSSystemState.isMac() ? "dylib" : "so";

            return name + arch + "." + extension;
        }
    }
}
