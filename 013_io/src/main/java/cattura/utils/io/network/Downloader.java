/*
 * Fetches a URI over HTTP into a per-user cache folder under the home directory's .cache
 * directory, reusing the cached copy according to a CachePolicy. The main download method turns
 * the URI into a flat file name and sends a HEAD request to read the remote last-modified time. It
 * then asks needsUpdate whether to fetch, streams a GET response into the file, and stamps the
 * file with the remote time. Results and IO failures come back wrapped in Either, and a failure
 * still carries the destination file.
 */
package cattura.utils.io.network;

import cattura.utils.data_structures.Either;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;
import jodd.io.StreamUtil;

public class Downloader {

    private static final Logger LOGGER = Logger.getLogger(Downloader.class.getName());
    private final File _cacheRoot;


    public static enum CachePolicy {

        ALWAYS_USE_CACHE,
        IF_NOT_MODIFIED,
        ALWAYS_FORCE_DOWNLOAD;

        /**
         * Forcing or a missing file always wins; otherwise IF_NOT_MODIFIED refetches only when the
         * remote time is strictly later, so a file stamped 1000 ms against a remote 1000 ms stays
         * cached.
         */
        public static boolean needsUpdate(CachePolicy policy, File localCachedFile, Date urlModified, Date fileModified) {
            if (policy == ALWAYS_FORCE_DOWNLOAD || !localCachedFile.exists()) {
                return true;
            } else {
                if (policy == ALWAYS_USE_CACHE) {
                    // Reached only when the file exists, so this returns false.
                    return !localCachedFile.exists();
                } else {
                    LOGGER.info("Cached file (" + localCachedFile + ") " + (localCachedFile.exists() ? "does" : "doesn't") + " exist");
                    LOGGER.info("Cached file last modified " + fileModified);
                    LOGGER.info("Remote file last modified " + urlModified);
                    LOGGER.info("Remote file is newer? " + urlModified.after(fileModified));
                    return (urlModified.after(fileModified));
                }
            }
        }
    }

    /**
     * Used by the one-argument download and by the copyTo overload.
     */
    private CachePolicy _policy = CachePolicy.IF_NOT_MODIFIED;

    public Downloader() {
        this("cattura-downloader");
    }

    public Downloader(String cacheName) {
        _cacheRoot=new File(System.getProperty("user.home") + File.separator + ".cache" + File.separator + cacheName);
    }

    public Either<File> download(URI uri){
        return download(uri, _cacheRoot, _policy);
    }

    public Either<File> download(URI uri, File cacheRoot, CachePolicy policy) {
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs();
        }
        File destination = new File(cacheRoot.getAbsolutePath() + File.separator + uri.toString().replace("://", "-").replace("/", "-").replace(":", "-"));
        // Returns before any network traffic, so this path works offline.
        if (destination.exists() && policy == CachePolicy.ALWAYS_USE_CACHE) {
            return Either.make(destination);
        }
        try {
            HttpURLConnection headConnection = makeHeadConnectionTo(uri);
            // A missing Last-Modified header gives 0, the epoch, which is never after an existing
            // file's time, so such a file is kept.
            Date urlModified = new Date(headConnection.getLastModified());
            Date fileModified = new Date(destination.lastModified());
            if (CachePolicy.needsUpdate(policy, destination, urlModified, fileModified)) {
                LOGGER.log(Level.INFO, "Downloading fresh copy of {0}", new Object[]{uri});
                HttpURLConnection getConnection = (HttpURLConnection) uri.toURL().openConnection();
                getConnection.connect();
                FileOutputStream out = new FileOutputStream(destination);
                // Lets the finally block delete a half-written file, so a truncated copy is never
                // later served as a cache hit.
                boolean copied = false;
                try {
                    InputStream in = getConnection.getInputStream();
                    try {
                        StreamUtil.copy(in, out);
                    } finally {
                        StreamUtil.close(in);
                    }
                    // An explicit close lets close errors throw before copied is set; the close in
                    // finally then just repeats it.
                    out.close();
                    copied = true;
                } finally {
                    StreamUtil.close(out);
                    getConnection.disconnect();
                    if (!copied) {
                        destination.delete();
                    }
                }
                //Associate the modified date of the file with URI's last modified date
                destination.setLastModified(urlModified.getTime());
            } else {
                LOGGER.log(Level.INFO, "Retrieving {0} from cache", new Object[]{uri});
            }
        } catch (IOException ex) {
            // Covers failures in both the HEAD and the GET; the message says whether an earlier
            // cached copy is still on disk.
            StringBuilder builder = new StringBuilder("Couldn't connect to ").append(uri);
            builder.append(destination.exists() 
                    ? ", but file is cached." 
                    : " and file is not cached, returning non-existent cache entry.");
            LOGGER.log(Level.WARNING, builder.toString());
            return Either.make(builder.toString(), ex, destination);
        }
        return Either.make(destination);
    }

    public CachePolicy getCachePolicy() {
        return _policy;
    }

    public void setCachePolicy(CachePolicy policy) {
        this._policy = policy;
    }

    /**
     * Copies only when the default download yields a value, yet always returns copyTo with the
     * download's message and exception; copy errors surface as RuntimeException.
     */
    public Either<File> download(URI uri, File copyTo) {
        try {
            Either<File> result = download(uri);
            if (result.hasValue()) {
                FileUtil.copy(result.getVal(), copyTo);
            }
            return new Either(result.getMessage(), result.getException(), copyTo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reading and closing the input stream makes the HEAD request complete; callers read only
     * getLastModified from the returned connection.
     */
    private static HttpURLConnection makeHeadConnectionTo(URI uri) throws MalformedURLException, IOException {
        HttpURLConnection headConnection = (HttpURLConnection) uri.toURL().openConnection();
        headConnection.setRequestMethod("HEAD");
        headConnection.connect();
        headConnection.getInputStream().close();
        headConnection.disconnect();
        return headConnection;
    }
}
