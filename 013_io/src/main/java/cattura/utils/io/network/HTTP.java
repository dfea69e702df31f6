/*
 * Defines a small HTTP client whose convenience verbs are built on a fluent per-request builder,
 * with a default implementation backed by a pooled Apache HttpClient. A caller gets a Request from
 * request(url), sets the verb, body, headers and flags, then calls execute(). execute() runs
 * doRequest either on the calling thread or on a shared daemon thread pool, and publishes the
 * outcome through a ListenableFuture. doRequest turns the builder state into an Apache request
 * with an entity, reads the whole response body into memory, and records the status, reason phrase
 * and headers in volatile fields so another thread can read them. Upload entities count written
 * bytes and progress as they stream, and they stop when cancel() interrupts the worker thread; the
 * HttpClient is built lazily once per HTTP.Default instance and shut down by close().
 */
package cattura.utils.io.network;

import cattura.utils.data_structures.Either;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.beans.ConstructorProperties;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jodd.io.StreamUtil;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * API related to making HTTP requests.
 */
public interface HTTP extends Closeable {
    /**
     * Simple API for making a GET request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> get(String url);

    /**
     * Simple API for making a GET request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> get(String url, Map<String, Object> parameters);

    /**
     * Simple API for making a POST request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> post(String url);

    /**
     * Simple API for making a POST request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> post(String url, Map<String, Object> parameters);

    /**
     * Simple API for making a PUT request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> put(String url);

    /**
     * Simple API for making a PUT request that returns the body of the call or any exception that
     * is thrown.
     */
    Either<String> put(String url, Map<String, Object> parameters);

    /**
     * Simple API for making a DELETE request that returns the body of the call or any exception
     * that is thrown.
     */
    Either<String> delete(String url);

    /**
     * Simple API for making a DELETE request that returns the body of the call or any exception
     * that is thrown.
     */
    Either<String> delete(String url, Map<String, Object> parameters);

    /**
     * Create a new request.
     */
    Request request(String url);

    /**
     * Allows executing a set of HTTP request.
     */
    public static interface Request {
        /**
         * Sets verb.
         */
        Request verb(String verb);

        /**
         * Sets POST data.
         */
        Request data(Map<String, Object> data);

        /**
         * Sets POST data.
         */
        Request data(String data);

        /**
         * Sets POST data.
         */
        Request data(byte[] data);

        /**
         * Sets POST data.
         */
        Request data(InputStream data);

        /**
         * Sets POST data.
         */
        Request data(File data);

        /**
         * Sets POST data.
         */
        Request data(ByteSource data);

        /**
         * Sets content length, which is mandatory for POST data set via InputStream or
         * ByteSource.
         */
        Request contentLength(long length);

        /**
         * Sets header key-value pairs.
         */
        Request headers(Map<String, Object> headers);

        /**
         * Sets header key-value.
         */
        Request addHeader(String key, Object value);

        /**
         * If set, throws exceptions on status codes of 400 and above.
         */
        Request throwExceptionOnError(boolean throwExceptionOnError);

        /**
         * If set, request is executed in separate thread and result (both response body and http
         * status code) can be retrieved using {@link #asFuture()}. Otherwise, result can be
         * retrieved using {@link #response()} after the call to {@link #execute()} is complete.
         * Default is async.
         */
        Request async(boolean async);

        /**
         * Executes the request. If set to be synchronous, it will not return until the request is
         * complete.
         */
        Request execute();

        /**
         * Returns future corresponding to the request.
         */
        ListenableFuture<Request> asFuture();

        /**
         * Get the request upload progress. A value between [0, 1], where 1 is 100%.
         */
        double progress();

        /**
         * Returns the number of bytes written as part of the request.
         */
        long bytesWritten();

        /**
         * Cancels the request.
         */
        void cancel();

        /**
         * Returns the response data.
         */
        byte[] response();

        /**
         * Returns the response data, as string.
         */
        String responseAsString();

        /**
         * Returns the HTTP status code, after request completed.
         */
        int status();

        /**
         * Returns HTTP status text, after request completed.
         */
        String statusText();

        /**
         * Returns response headers.
         */
        Map<String, Object> responseHeaders();

        /**
         * Default implementation of {@link Request}.
         */
        static abstract class Default implements Request {
            /**
             * One cached pool of daemon threads is shared by every asynchronous request in the
             * process. Idle threads are reused, and new ones are created when all are busy.
             * Because they are daemons, they never keep the JVM alive.
             */
            private final static ListeningExecutorService EXECUTOR = MoreExecutors
                    .listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                            .setDaemon(true).setNameFormat("HTTP.Default executor thread %s")
                            .build()));
            /**
             * Null until verb() is called; doRequest then picks post or get depending on whether a
             * body was supplied.
             */
            private String _verb;
            /**
             * At most one of the four raw-body fields is non-null. Each data overload for a raw
             * body sets its own field and clears the other three, so the last such call wins.
             */
            private InputStream _streamData;
            private byte[] _byteData;
            private File _fileData;
            private ByteSource _supplierData;
            /**
             * Byte count the upload entities send. data(byte[]) and data(File) fill it in, while
             * stream and ByteSource bodies rely on a separate contentLength call; otherwise it
             * stays 0 and the sized copy loop sends nothing.
             */
            private long _streamDataLength;
            /**
             * Starts as an empty map so emptiness checks never see null. The raw-body overloads do
             * not clear it, and doRequest gives it priority over them when it is non-empty.
             */
            private Map<String, Object> _formData = Collections.emptyMap();
            /**
             * Mutable so addHeader can add to it; headers(Map) replaces it wholesale, discarding
             * anything added before.
             */
            private Map<String, Object> _headers = Maps.newHashMap();
            private boolean _throwExceptionOnError = false;
            /**
             * Asynchronous by default, so execute() returns immediately unless async(false) is
             * set.
             */
            private boolean _async = true;
            /**
             * Null until execute() runs; asFuture and cancel both depend on it.
             */
            private ListenableFuture<Request> _future;
            /**
             * Holds the full response body once doRequest returns, including for error statuses.
             */
            private byte[] _response;

            @Override
            public Request verb(String verb) {
                this._verb = verb;
                return this;
            }

            /**
             * Returns verb.
             */
            protected String verb() {
                return _verb;
            }

            @Override
            public Request data(Map<String, Object> data) {
                // ImmutableMap.copyOf takes a snapshot and throws NullPointerException for null
                // keys or values, so later changes to the caller's map have no effect.
                this._formData = ImmutableMap.copyOf(data);
                return this;
            }

            /**
             * Returns form data.
             */
            protected Map<String, Object> formData() {
                return _formData;
            }

            @Override
            public Request throwExceptionOnError(boolean throwExceptionOnError) {
                this._throwExceptionOnError = throwExceptionOnError;
                return this;
            }

            @Override
            public Request async(boolean async) {
                this._async = async;
                return this;
            }

            @Override
            public Request data(InputStream data) {
                // The stream's length is unknown here, so the caller must call contentLength for
                // any bytes to be sent. The stream is read once and closed by the entity after
                // writing.
                this._streamData = data;
                this._byteData = null;
                this._fileData = null;
                this._supplierData = null;
                return this;
            }

            @Override
            public Request data(byte[] data) {
                this._streamData = null;
                this._byteData = data;
                this._fileData = null;
                this._supplierData = null;
                // Content length follows the array, so a contentLength call made before this one
                // is overwritten. A null array fails here with NullPointerException.
                return contentLength(data.length);
            }

            @Override
            public Request data(String data) {
                // Encoded as UTF-8, so the length is counted in bytes, not characters: "é" yields
                // 2.
                return data(data.getBytes(Charsets.UTF_8));
            }

            @Override
            public Request data(File data) {
                this._streamData = null;
                this._byteData = null;
                this._fileData = data;
                this._supplierData = null;
                // The length is read from the file now. File.length returns 0 for a missing file,
                // and later changes to the file are not reflected in this value.
                return contentLength(data.length());
            }

            @Override
            public Request data(ByteSource inputSupplier) {
                this._streamData = null;
                this._byteData = null;
                this._fileData = null;
                this._supplierData = inputSupplier;
                // As with streams, no length is known here, so contentLength must be called before
                // execute for any bytes to be sent.
                return this;
            }

            /**
             * Returns byte input.
             */
            protected byte[] byteInput() {
                return _byteData;
            }

            /**
             * Returns stream input.
             */
            protected InputStream streamInput() {
                return _streamData;
            }

            /**
             * Returns file input.
             */
            protected File fileInput() {
                return _fileData;
            }

            /**
             * Returns supplier input.
             */
            protected ByteSource supplierInput() {
                return _supplierData;
            }

            @Override
            public Request contentLength(long length) {
                this._streamDataLength = length;
                return this;
            }

            /**
             * Returns content length.
             */
            protected long contentLength() {
                return _streamDataLength;
            }

            @Override
            public Request headers(Map<String, Object> headers) {
                // Copies the caller's map, so later changes to it do not affect this request.
                this._headers = Maps.newHashMap(headers);
                return this;
            }

            @Override
            public Request addHeader(String key, Object value) {
                // Adds a key to the current map or overwrites it; case is kept here and only
                // folded to lower case in doRequest.
                _headers.put(key, value);
                return this;
            }

            /**
             * Returns headers.
             */
            protected Map<String, Object> headers() {
                // Read-only view over the live map, not a copy.
                return Collections.unmodifiableMap(_headers);
            }

            @Override
            public byte[] response() {
                return _response;
            }

            @Override
            public String responseAsString() {
                // Decodes as UTF-8; valid only after the request completed, since _response is
                // null before that.
                return new String(_response, Charsets.UTF_8);
            }

            @Override
            public ListenableFuture<Request> asFuture() {
                // Null before execute(); afterwards the future completes with this same Request.
                return _future;
            }

            @Override
            public Request execute() {
                // Synchronous path: the request runs on the calling thread, and the future is
                // already complete when execute returns.
                if (!_async) {
                    try {
                        _future = Futures.immediateFuture(executeSync());
                    } catch (Exception exception) {
                        // The failed future is recorded before rethrowing, so asFuture still
                        // reports the failure; checked exceptions are wrapped in RuntimeException.
                        _future = Futures.immediateFailedFuture(exception);
                        throw new RuntimeException(exception);
                    }
                } else {
                    // Asynchronous path: any exception, including ErrorException, surfaces only
                    // through the future.
                    _future = EXECUTOR.submit(this::executeSync);
                }
                return this;
            }

            @Override
            public void cancel() {
                // Before execute there is nothing to cancel. For async requests, cancel(true)
                // interrupts the worker, which the upload loop checks between chunks. A
                // synchronous future is already complete, so cancelling it has no effect.
                if (_future != null) {
                    _future.cancel(true);
                }
            }

            /**
             * Performs the HTTP request and returns the response body.
             */
            protected abstract byte[] doRequest() throws Exception;

            /**
             * Executes request synchronously and sets response.
             */
            private Request executeSync() throws Exception {
                // The body is stored before the status check, so even when ErrorException is
                // thrown, response() still returns what the server sent.
                this._response = doRequest();
                // status() is implemented by the subclass and is only meaningful after doRequest.
                // For example, a 404 with throwExceptionOnError(true) throws ErrorException(404,
                // reason phrase, this); with the flag off, the 404 body is returned normally.
                if (status() >= 400 && _throwExceptionOnError) {
                    throw new ErrorException(status(), statusText(), this);
                }
                return this;
            }

        }
    }

    /**
     * Abstract implementation of {@link HTTP}.
     */
    static abstract class Abstract implements HTTP {
        @Override
        public Either<String> get(String url) {
            // Delegates with an empty map, for which makeQueryString returns an empty string,
            // leaving the URL unchanged.
            return get(url, Collections.emptyMap());
        }

        @Override
        public Either<String> get(String url, Map<String, Object> parameters) {
            try {
                return Either.make(
                        request(url + HTTPUtilities.makeQueryString(parameters))
                                .verb("get")
                                .async(false)
                                .execute()
                                .responseAsString());
            } catch (Exception exception) {
                // Exceptions raised while building or executing the request, including the
                // RuntimeException from a failed synchronous execute, are handed to Either.make
                // instead of propagating.
                return Either.make(exception);
            }
        }

        @Override
        public Either<String> post(String url) {
            return post(url, Collections.emptyMap());
        }

        @Override
        public Either<String> post(String url, Map<String, Object> parameters) {
            try {
                // Parameters travel as a URL-encoded form body rather than in the URL. With an
                // empty map no form entity is built, and since no other body is set, the POST
                // carries no entity.
                return Either.make(
                        request(url)
                                .data(parameters)
                                .verb("post")
                                .async(false)
                                .execute()
                                .responseAsString());
            } catch (Exception exception) {
                return Either.make(exception);
            }
        }

        @Override
        public Either<String> put(String url) {
            return put(url, Collections.emptyMap());
        }

        @Override
        public Either<String> put(String url, Map<String, Object> parameters) {
            try {
                // Same as post but with the put verb; parameters become the form body.
                return Either.make(
                        request(url)
                                .data(parameters)
                                .verb("put")
                                .async(false)
                                .execute()
                                .responseAsString());
            } catch (Exception exception) {
                return Either.make(exception);
            }
        }

        @Override
        public Either<String> delete(String url) {
            return delete(url, Collections.emptyMap());
        }

        @Override
        public Either<String> delete(String url, Map<String, Object> parameters) {
            try {
                // As in get, parameters go into the query string, because a DELETE request carries
                // no entity here.
                return Either.make(
                        request(url + HTTPUtilities.makeQueryString(parameters))
                                .verb("delete")
                                .async(false)
                                .execute()
                                .responseAsString());
            } catch (Exception exception) {
                return Either.make(exception);
            }
        }
    }

    /**
     * Default implementation of {@link HTTP}.
     */
    static class Default extends Abstract {
        /**
         * Used both for establishing a connection and for waiting to lease one from the pool.
         */
        private static final Duration CONNECT_TIMEOUT = Duration.of(5, ChronoUnit.SECONDS);
        /**
         * Maximum wait for data on an open socket, applied through both the socket config and the
         * request config.
         */
        private static final Duration SOCKET_TIMEOUT = Duration.of(30, ChronoUnit.SECONDS);
        /**
         * Memoized so the client and its connection pool are built once, on first use, and shared
         * by every request of this instance. close() also goes through this supplier, so closing
         * an instance that never sent a request first builds a client.
         */
        private Supplier<CloseableHttpClient> _client = Suppliers.memoize(this::makeHttpClient);

        @Override
        public Request request(final String url) {
            // Each call returns a fresh Request bound to url through an anonymous subclass. The
            // fields below are per-request and volatile, because they are written on the executor
            // thread and read by the caller.
            return new Request.Default() {
                private volatile double _progress = 0.0;
                private volatile long _bytesWritten = 0;
                // -1 means no response has been recorded yet, either because the request is still
                // running or because it failed before a status arrived.
                private volatile int _status = -1;
                private volatile String _statusText;
                private volatile Map<String, Object> _responseHeaders = Maps.newLinkedHashMap();

                @Override
                public double progress() {
                    return _progress;
                }

                @Override
                public long bytesWritten() {
                    return _bytesWritten;
                }

                @Override
                public int status() {
                    return _status;
                }

                @Override
                public String statusText() {
                    return _statusText;
                }

                @Override
                public Map<String, Object> responseHeaders() {
                    // Returns a snapshot copy, so later writes to the field are not visible
                    // through it.
                    return ImmutableMap.copyOf(_responseHeaders);
                }

                @Override
                protected byte[]
                        doRequest() throws Exception {
                    String verb = verb();
                    // Only file, stream, byte and form data are checked when defaulting the verb;
                    // an explicitly set verb is always kept.
                    if (fileInput() != null || streamInput() != null || byteInput() != null
                            || !formData().isEmpty()) {
                        verb = MoreObjects.firstNonNull(verb, "post");
                    } else {
                        verb = MoreObjects.firstNonNull(verb, "get");
                    }
                    // Header names are lower-cased so the content-type lookups below match
                    // whatever case the caller used. If two names differ only in case, whichever
                    // the HashMap iterates last wins.
                    Map<String, Object> headers = Maps.newLinkedHashMap();
                    for (Map.Entry<String, Object> entry : headers().entrySet()) {
                        headers.put(entry.getKey().toLowerCase(), entry.getValue());
                    }

                    org.apache.http.client.methods.HttpUriRequest request = null;
                    // Verb matching ignores case; anything other than the six listed verbs fails
                    // before any network activity.
                    if (verb.equalsIgnoreCase("get")) {
                        request = new HttpGet(url);
                    } else if (verb.equalsIgnoreCase("post")) {
                        request = new HttpPost(url);
                    } else if (verb.equalsIgnoreCase("put")) {
                        request = new HttpPut(url);
                    } else if (verb.equalsIgnoreCase("delete")) {
                        request = new HttpDelete(url);
                    } else if (verb.equalsIgnoreCase("patch")) {
                        request = new HttpPatch(url);
                    } else if (verb.equalsIgnoreCase("options")) {
                        request = new HttpOptions(url);
                    } else {
                        throw new RuntimeException("Invalid request type");
                    }
                    for (Map.Entry<String, Object> entry : headers.entrySet()) {
                        // Headers with null values are skipped; others are sent as their toString.
                        if (entry.getValue() != null) {
                            request.addHeader(entry.getKey(), entry.getValue().toString());
                        }
                    }
                    // In Apache HttpClient, only POST, PUT and PATCH extend the entity-enclosing
                    // base, so for GET, DELETE and OPTIONS any body set on the builder is not
                    // sent.
                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        HttpEntityEnclosingRequestBase entityRequest =
                                (HttpEntityEnclosingRequestBase) request;
                        // Form data takes precedence: when it is non-empty, any raw body also set
                        // on the builder is not sent.
                        if (!formData().isEmpty()) {
                            List<NameValuePair> postVars = new ArrayList<NameValuePair>();
                            for (Map.Entry<String, Object> entry : formData().entrySet()) {
                                // A Collection value is expanded into repeated pairs, so {tag=[a,
                                // b]} becomes tag=a&tag=b. Every element and scalar value must be
                                // non-null, since toString is called on it.
                                if (entry.getValue() instanceof Collection<?>) {
                                    @SuppressWarnings("rawtypes")
                                    Collection values = (Collection) entry.getValue();
                                    for (Object value : values) {
                                        postVars.add(new BasicNameValuePair(
                                                entry.getKey(),
                                                value.toString()));
                                    }
                                } else {
                                    postVars.add(new BasicNameValuePair(
                                            entry.getKey(),
                                            entry.getValue().toString()));
                                }
                            }
                            // Encoded as UTF-8 form data; the contentLength field plays no part in
                            // this branch.
                            entityRequest.setEntity(new UrlEncodedFormEntity(postVars, "UTF-8"));
                        } else {
                            // The branches below follow the single-body rule: at most one of these
                            // is non-null, and each uses the lower-cased content-type header when
                            // present.
                            long contentLength = contentLength();
                            InputStream streamInput = streamInput();
                            File fileInput = fileInput();
                            byte[] byteInput = byteInput();
                            ByteSource supplierInput = supplierInput();
                            if (streamInput != null) {
                                // The header value is cast to String before parsing, so a
                                // content-type given as any other type fails with
                                // ClassCastException.
                                if (headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new Entity(streamInput, contentLength,
                                            ContentType.parse((String) headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new Entity(streamInput, contentLength));
                                }
                            } else if (fileInput != null) {
                                if (headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new FileEntity(fileInput,
                                            ContentType.parse((String) headers.get("content-type"))));
                                } else {
                                    // FileEntity measures the file itself instead of using
                                    // contentLength().
                                    entityRequest.setEntity(new FileEntity(fileInput));
                                }
                            } else if (byteInput != null) {
                                if (headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new ByteArrayEntity(byteInput,
                                            ContentType.parse((String) headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new ByteArrayEntity(byteInput));
                                }
                            } else if (supplierInput != null) {
                                // The ByteSource length comes from contentLength(); it is not
                                // derived from the source.
                                if (headers.containsKey("content-type")) {
                                    entityRequest
                                            .setEntity(new InputSupplierEntity(
                                                    supplierInput,
                                                    contentLength,
                                                    ContentType.parse((String) headers
                                                            .get("content-type"))));
                                } else {
                                    entityRequest
                                            .setEntity(new InputSupplierEntity(
                                                    supplierInput,
                                                    contentLength));
                                }
                            }
                        }
                    }
                    // Builds the shared client on the first request. This call blocks until the
                    // response headers arrive, subject to the configured timeouts.
                    HttpResponse response = _client.get().execute(request);
                    // A response without an entity, such as a 204, yields an empty body rather
                    // than null.
                    InputStream is = response.getEntity() == null
                            ? new ByteArrayInputStream(new byte[0])
                            : response.getEntity().getContent();
                    // The whole body is buffered in memory before returning.
                    byte[] response_data = StreamUtil.readBytes(is);
                    if (response.getEntity() != null) {
                        // Consuming the entity releases the underlying connection back to the pool
                        // so it can be reused.
                        response.getEntity().consumeContent();
                    }
                    // Status fields are written only after the body has been read, so another
                    // thread reading -1 has not yet seen a complete response.
                    this._status = response.getStatusLine().getStatusCode();
                    this._statusText = response.getStatusLine().getReasonPhrase();
                    Map<String, Object> responseHeaders = Maps.newLinkedHashMap();
                    // A LinkedHashMap keeps the server's order, but for repeated header names only
                    // the last value is kept.
                    for (Header header : response.getAllHeaders()) {
                        responseHeaders.put(header.getName(), header.getValue());
                    }
                    // Published as a new map in a single volatile write, so readers never see a
                    // partly filled map.
                    this._responseHeaders = responseHeaders;
                    is.close();
                    return response_data;
                }

                /**
                 * Extension of {@link InputStreamEntity} that provides progress when writing.
                 */
                class Entity extends InputStreamEntity {
                    /**
                     * Copies in 1 MiB chunks, 1024 * 1024 = 1,048,576 bytes.
                     */
                    private static final int BUFFER_SIZE = 1024 * 1024;

                    Entity(InputStream instream, long length) {
                        super(instream, length);
                    }

                    Entity(InputStream instream, long length, ContentType contentType) {
                        super(instream, length, contentType);
                    }

                    @Override
                    public void writeTo(OutputStream outstream) throws IOException {
                        if (outstream == null) {
                            throw new IllegalArgumentException("Output stream may not be null");
                        }
                        // A negative length means unknown length and selects the read-to-end loop;
                        // zero or more selects the sized loop.
                        long length = getContentLength();
                        InputStream instream = getContent();
                        try {
                            int l;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            if (length < 0) {
                                // Unknown-length path: copies until end of stream and counts
                                // bytes, but progress stays 0 until the final assignment. On
                                // interrupt it stops early and still falls through to the
                                // completion steps.
                                while ((l = instream.read(buffer)) != -1) {
                                    outstream.write(buffer, 0, l);
                                    _bytesWritten += l;
                                    if (Thread.interrupted())
                                        break;
                                }
                            } else {
                                long remaining = length;
                                while (remaining > 0) {
                                    // Never asks for more than remains, so at most length bytes
                                    // are sent even if the stream is longer. The int cast holds
                                    // because the minimum is at most BUFFER_SIZE.
                                    l = instream.read(
                                            buffer,
                                            0,
                                            (int) Math.min(BUFFER_SIZE, remaining));
                                    // A stream shorter than the declared length ends the loop
                                    // early.
                                    if (l == -1)
                                        break;
                                    outstream.write(buffer, 0, l);
                                    remaining -= l;
                                    _bytesWritten += l;
                                    // Fraction of the declared length sent so far: with length 3
                                    // MiB, after the first 1 MiB chunk remaining is 2 MiB, so
                                    // progress is 1/3.
                                    _progress = (length - remaining) / (double) length;
                                    // Thread.interrupted clears the flag, so the interrupt from
                                    // cancel() becomes this exception, which aborts the request
                                    // and fails the future.
                                    if (Thread.interrupted())
                                        throw new InterruptedIOException("Request cancelled");
                                }
                            }
                            // Set to 1.0 once the loop exits without being cancelled.
                            _progress = 1.0;
                            consumeContent();
                        } finally {
                            // Closed in every case, including after an exception.
                            instream.close();
                        }
                    }
                }

                /**
                 * Extension of {@link InputStreamEntity} that provides support to a file.
                 */
                class FileEntity extends Entity {
                    private File _file;

                    FileEntity(File file) {
                        // The empty stream only satisfies the superclass constructor; getContent
                        // below supplies the real data, and the length is taken from the file at
                        // construction.
                        super(new ByteArrayInputStream(new byte[] {}), file.length());
                        _file = file;
                    }

                    FileEntity(File file, ContentType contentType) {
                        super(new ByteArrayInputStream(new byte[] {}), file.length(), contentType);
                        _file = file;
                    }

                    @Override
                    public InputStream getContent() throws IOException {
                        // Opens a fresh stream on every call, so the entity can be written more
                        // than once, which is what isRepeatable reports.
                        return new FileInputStream(_file);
                    }

                    @Override
                    public boolean isRepeatable() {
                        return true;
                    }
                }

                /**
                 * Extension of {@link Entity} that provides support to a byte array.
                 */
                class ByteArrayEntity extends Entity {
                    private byte[] _bytes;

                    ByteArrayEntity(byte[] bytes) {
                        // getContent returns a new stream over this same array each time; the
                        // array is not copied, so changes to it before the request completes
                        // change what is sent.
                        super(new ByteArrayInputStream(bytes), bytes.length);
                        _bytes = bytes;
                    }

                    ByteArrayEntity(byte[] bytes, ContentType contentType) {
                        super(new ByteArrayInputStream(bytes), bytes.length, contentType);
                        _bytes = bytes;
                    }

                    @Override
                    public InputStream getContent() throws IOException {
                        return new ByteArrayInputStream(_bytes);
                    }

                    @Override
                    public boolean isRepeatable() {
                        return true;
                    }
                }

                /**
                 * Extension of {@link InputStreamEntity} that provides support to a supplier.
                 */
                class InputSupplierEntity extends Entity {
                    private ByteSource _supplier;

                    InputSupplierEntity(ByteSource supplier, long length) {
                        // The placeholder stream is never read. Each getContent opens a new stream
                        // from the ByteSource, and the declared length decides how many bytes are
                        // sent.
                        super(new ByteArrayInputStream(new byte[] {}), length);
                        _supplier = supplier;
                    }

                    InputSupplierEntity(ByteSource supplier, long length, ContentType contentType) {
                        super(new ByteArrayInputStream(new byte[] {}), length, contentType);
                        _supplier = supplier;
                    }

                    @Override
                    public InputStream getContent() throws IOException {
                        return _supplier.openStream();
                    }

                    @Override
                    public boolean isRepeatable() {
                        return true;
                    }
                }
            };
        }

        @Override
        public void close() throws IOException {
            // Closes the pooled client and its connections; the memoized supplier keeps returning
            // this closed client for any later request on the instance.
            _client.get().close();
        }

        /**
         * @return client.
         */
        protected CloseableHttpClient makeHttpClient() {
            try {
                // Builds a TLS context that trusts the JVM's default trust store; initialising the
                // factory with a null KeyStore selects that default.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                sslContext.init(null, tmf.getTrustManagers(), null);

                SSLSocketFactory sf = new SSLSocketFactory(sslContext);
                // https connections use this factory with the browser-compatible hostname
                // verifier; plain http uses the default plain socket factory registered below.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                // http client
                SocketConfig socketConfig = SocketConfig.copy(SocketConfig.DEFAULT)
                        .setSoTimeout((int) SOCKET_TIMEOUT.toMillis())
                        .build();
                // Default connection settings, copied unchanged.
                ConnectionConfig connectionConfig = ConnectionConfig.copy(ConnectionConfig.DEFAULT)
                        .build();
                // Connect and pool-lease waits are both 5 seconds, and reads time out after 30
                // seconds without data.
                RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                        .setConnectTimeout((int) CONNECT_TIMEOUT.toMillis())
                        .setConnectionRequestTimeout((int) CONNECT_TIMEOUT.toMillis())
                        .setSocketTimeout((int) SOCKET_TIMEOUT.toMillis())
                        .build();
                Registry<ConnectionSocketFactory> socketFactoryRegistry =
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .register("https", sf)
                                .build();

                PoolingHttpClientConnectionManager cm =
                        new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                cm.setDefaultMaxPerRoute(100);
                cm.setMaxPerRoute(new HttpRoute(new HttpHost("localhost", 8080)), 700);
                cm.setMaxPerRoute(new HttpRoute(new HttpHost("127.0.0.1", 8080)), 700);
                cm.setMaxTotal(200);
                return HttpClientBuilder.create()
                        .setConnectionManager(cm)
                        .setDefaultRequestConfig(requestConfig)
                        .setDefaultSocketConfig(socketConfig)
                        .setDefaultConnectionConfig(connectionConfig)
                        .build();
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException exception) {
                // Security setup failures are rethrown unchecked and reach whichever call first
                // asks the supplier for the client.
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * Represents error when an HTTP response has an error code.
     */
    static class ErrorException
            extends RuntimeException {
        /**
         * HTTP status code that triggered the exception.
         */
        private int _code;
        /**
         * The request that failed; its body and headers can still be read from it.
         */
        private Request _request;

        public ErrorException(int code, String message, Request request) {
            // The message is the status reason phrase.
            super(message);
            this._code = code;
            this._request = request;
        }

        public int getCode() {
            return _code;
        }

        public Request getRequest() {
            return _request;
        }
    }

    /**
     * Represents response from making an HTTP request.
     */
    static class Response {
        private final int _status;
        private final String _statusText;
        private final Map<String, Object> _headers;
        private final byte[] _data;

        public byte[] data() {
            return _data;
        }

        public String dataAsString() {
            return new String(_data, Charsets.UTF_8);
        }

        public int status() {
            return _status;
        }

        public String statusText() {
            return _statusText;
        }

        public Map<String, Object> headers() {
            // Read-only view over the stored map.
            return Collections.unmodifiableMap(_headers);
        }

        /**
         * ConstructorProperties names the parameters so bean-based frameworks can map properties
         * onto this constructor. The headers map is stored as passed, and the data array is not
         * copied.
         */
        @ConstructorProperties({ "status", "statusText", "headers", "data" })
        public Response(int status, String statusText, Map<String, Object> headers, byte[] data) {
            this._status = status;
            this._statusText = statusText;
            this._headers = headers;
            this._data = data;
        }
    }
}
