/*
 * Passes every write through to a CountingOutputStream, then reports the running byte total to the
 * callback, throttled by a RateLimiter to about one report per second; a write that finds no
 * permit returns without reporting.
 */
package cattura.utils.io.streams;

import com.google.common.io.CountingOutputStream;
import com.google.common.util.concurrent.RateLimiter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.LongConsumer;

public class ProgressTrackingOutputStream extends FilterOutputStream {

    private final CountingOutputStream _counter;
    private final LongConsumer _callback;

    private final RateLimiter _limiter = RateLimiter.create(1);

    public ProgressTrackingOutputStream(OutputStream output, LongConsumer callback) {
        // An existing CountingOutputStream is reused, so its count, including bytes written before
        // wrapping, keeps growing.
        super(output instanceof CountingOutputStream ? (CountingOutputStream) output : new CountingOutputStream(output));

        _counter = (CountingOutputStream) out;
        _callback = callback;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Writing to out directly avoids FilterOutputStream's byte-by-byte loop, which would go
        // through write(int) and fire the callback once per byte.
        out.write(b, off, len);
        fireCallback();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        fireCallback();
    }

    protected void fireCallback() {
        if (!_limiter.tryAcquire())
            return;

        _callback.accept(_counter.getCount());
    }
}
