package cattura.utils.resources;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.graph.Traverser;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jodd.util.Wildcard;

/**
 * Resources are asserted to be local files, or in a jar, as those are the use cases supported.
 * Build tooling and VFS software is beyond scope
 */
public class ResourceHelper
{
    private final Class _class;

    /**
     * @param relativeTo class whose code base is used for listing resources
     */
    private ResourceHelper(final Class relativeTo)
    {
        _class = relativeTo;
    }

    /**
     * @param clazz class whose code base is used for listing resources
     * @return resource provider
     */
    public static ResourceHelper forClass(final Class clazz)
    {
        return new ResourceHelper(clazz);
    }

    /**
     * @param path resource path, a leading slash is ignored
     * @return fully resolved resource
     */
    public Optional<Resource> resource(String path)
    {
        try
        {
            // Class-loader paths carry no leading slash; only one is stripped, so "//a" becomes
            // "/a". Lookup goes through Guava's class-loader getResource; _class is only recorded
            // in the Resource.
            if (path.startsWith("/"))
            {
                path = path.substring(1);
            }
            return Optional.of(new Resource(_class, path, Resources.getResource(path)));
        }
        catch (IllegalArgumentException notFound)
        {
            // getResource throws IllegalArgumentException when nothing is found; that becomes an
            // empty Optional.
            return Optional.empty();
        }
    }

    /**
     * @return all resources in the codebase (jar or directory) containing the class
     */
    public Either<List<Resource>> list()
    {
        return list(null);
    }

    /**
     * @param wildcardStringMatch
     * @return matching resources in the codebase containing the class
     */
    public Either<List<Resource>> list(final String wildcardStringMatch)
    {
        final String path = Strings.nullToEmpty(wildcardStringMatch).startsWith("/") ?
                wildcardStringMatch.substring(1) :
                wildcardStringMatch;

        final Predicate<String> filter = (wildcardStringMatch != null) ?
                (p) -> Wildcard.matchPath(p, path) :
                Predicates.alwaysTrue();

        return ExceptionUtils.asEither(
                () ->
                {
                    // Thrown inside the supplier given to asEither.
                    File root = getCodeBaseRoot().orElse(null);

                    if (root == null)
                    {
                        throw new IllegalStateException();
                    }
                    else if (root.isFile())
                    {
                        return collectResourcesFromJar(root, filter);
                    }
                    else
                    {
                        return collectResourcesFromDirectory(root, filter);
                    }
                });
    }

    /**
     * @return valid dir or file to be used for resolving resource paths
     */
    private Optional<File> getCodeBaseRoot()
    {
        try
        {
            // toURI().getPath() decodes escapes, so "/my%20dir/app.jar" becomes "/my dir/app.jar"
            // and the File resolves.
            return Optional.of(new File(_class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()));
        }
        catch (URISyntaxException use)
        {
            return Optional.empty();
        }
    }

    /**
     * @param jarFile
     * @param filter
     * @return all matching entries of the jar
     * @throws IOException
     */
    private List<Resource> collectResourcesFromJar(File jarFile, Predicate<String> filter) throws IOException
    {
        try (ZipFile zipFile = new ZipFile(jarFile))
        {
            List<Resource> resources = Lists.newArrayList();

            for (final Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); )
            {
                ZipEntry entry = e.nextElement();
                String fullPath = entry.getName();

                if (filter.test(fullPath))
                {
                    // Each entry resolves to its location inside this jar, even when other
                    // classpath entries hold the same name.
                    resources.add(new Resource(_class, fullPath, new URL("jar:" + jarFile.toURI().toURL() + "!/" + fullPath)));
                }
            }

            // The zip closes when this block exits; each Resource holds only a URL, so it still
            // reads after that.
            return Collections.unmodifiableList(resources);
        }
    }

    /**
     * @param appRoot
     * @param filter
     * @return all matching files below the directory
     * @throws IOException
     */
    private List<Resource> collectResourcesFromDirectory(final File appRoot, final Predicate<String> filter) throws IOException
    {
        Traverser<File> traverser = Files.fileTraverser();

        List<Resource> resources = Lists.newArrayList();

        // Walk directory breadth first, collecting all files that match
        for (File touch : traverser.breadthFirst(appRoot))
        {
            // Only regular files are listed; directories are walked but not returned.
            if (touch.isDirectory())
            {
                continue;
            }

            // Path relative to the root directory
            final String fullPath = touch.getAbsolutePath().substring(appRoot.getAbsolutePath().length() + 1);

            if (filter.test(fullPath))
            {
                resources.add(resource(fullPath).get());
            }
        }

        return Collections.unmodifiableList(resources);
    }

    /**
     * The idea here is to provide a resource model interface akin to the Files API.
     */
    public static class Resource extends ByteSource
    {
        /**
         * The class relative to which this resource is wrapped.
         */
        final private Class  _class;

        /**
         * The resource path
         */
        final private String _name;

        /**
         * The URL resolving to the storage location of this resource.
         */
        final private URL    _url;

        /**
         * The Guava Resources ByteSource wrapping the current URL for delegation
         */
        final private ByteSource _delegate;

        /**
         * @param owner class the resource was looked up for
         * @param name  resource path
         * @param url   resolved location of the resource
         */
        Resource(final Class owner, final String name, final URL url)
        {
            _class = owner;
            _name = name;
            _url = url;
            // Built once; every ByteSource method below forwards to it.
            _delegate = Resources.asByteSource(url);
        }

        /**
         * @return Resource path
         */
        public String getName()
        {
            return _name;
        }

        /**
         * @return valid content string from provided resource
         */
        public Either<String> readString()
        {
            // Decoded with the JVM default charset, so the result depends on the platform.
            return ExceptionUtils.asEither(() -> Resources.toString(_url, Charset.defaultCharset()));
        }

        /**
         * @return content bytes from provided resource
         */
        public Either<byte[]> readBytes()
        {
            return ExceptionUtils.asEither(() -> Resources.toByteArray(_url));
        }

        /**
         * Errors are returned in the Either rather than thrown
         *
         * @param destination file overwritten by this method
         * @return actual disk representation of the provided resource
         */
        public Either<File> toFile(File destination)
        {
            return ExceptionUtils.asEither(
                    () ->
                    {
                        // A file sink without APPEND mode truncates destination before writing.
                        copyTo(Files.asByteSink(destination));
                        return destination;
                    }
            );
        }

        /**
         * @return a useful debugging toString
         */
        @Override
        public String toString()
        {
            // Shows the owner class, not a class loaded from the resource.
            return "Resource@" + _class.getName() + "(name=" + _name + ",url=" + _url + ")";
        }

        /**
         * @param charset encoding format of primed char stream
         * @return source of bytes wrapped as a char source
         */
        @Override
        public CharSource asCharSource(Charset charset)
        {
            return _delegate.asCharSource(charset);
        }

        /**
         * @return newly opened resource stream
         * @throws IOException
         */
        @Override
        public InputStream openStream() throws IOException
        {
            return _delegate.openStream();
        }

        /**
         * @return newly opened buffered resource stream
         * @throws IOException
         */
        @Override
        public InputStream openBufferedStream() throws IOException
        {
            return _delegate.openBufferedStream();
        }

        /**
         * The slice is a plain ByteSource, not a Resource, so getName, readString and toFile
         * aren't available on it.
         */
        @Override
        public ByteSource slice(long offset, long length)
        {
            return _delegate.slice(offset, length);
        }

        @Override
        public boolean isEmpty() throws IOException
        {
            return _delegate.isEmpty();
        }

        /**
         * This is Guava's Optional, as the ByteSource contract requires, not java.util.Optional.
         */
        @Override
        public com.google.common.base.Optional<Long> sizeIfKnown()
        {
            return _delegate.sizeIfKnown();
        }

        /**
         * @return size of the resource in bytes
         * @throws IOException
         */
        @Override
        public long size() throws IOException
        {
            return _delegate.size();
        }

        /**
         * @param output
         * @return number of bytes copied
         * @throws IOException
         */
        @Override
        public long copyTo(OutputStream output) throws IOException
        {
            return _delegate.copyTo(output);
        }

        /**
         * @param output any sink of bytes.
         * @return number of bytes written
         * @throws IOException
         */
        @Override
        public long copyTo(ByteSink output) throws IOException
        {
            return _delegate.copyTo(output);
        }

        /**
         * @return all data, in bytes
         * @throws IOException
         */
        @Override
        public byte[] read() throws IOException
        {
            return _delegate.read();
        }

        /**
         * @param processor a Guava processor visitor to use when stream data
         * @param <T>
         * @return the result of the processor
         * @throws IOException
         */
        @Override
        public <T> T read(ByteProcessor<T> processor) throws IOException
        {
            return _delegate.read(processor);
        }

        /**
         * @param hashFunction a Guava hash function
         * @return a valid hash of this source
         * @throws IOException
         */
        @Override
        public HashCode hash(HashFunction hashFunction) throws IOException
        {
            return _delegate.hash(hashFunction);
        }

        /**
         * @param other another byte source
         * @return equal
         * @throws IOException
         */
        @Override
        public boolean contentEquals(ByteSource other) throws IOException
        {
            return _delegate.contentEquals(other);
        }
    }
}
