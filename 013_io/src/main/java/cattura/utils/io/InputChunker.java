/*
 * Splits a ByteSource into byte arrays of at most the chunk size, each tagged with the running
 * byte count and first/last flags. chunk builds a lazy Iterable, and each call to its iterator
 * opens a fresh stream and wraps it in a ChunkIterator. When the source reports its size, the
 * iterator compares the running total against that size. Otherwise it reads one byte ahead to find
 * the end of the input. The stream is closed when the last chunk is handed out, or earlier through
 * close.
 */
package cattura.utils.io;

import com.google.common.io.ByteSource;

import java.beans.ConstructorProperties;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class InputChunker {

    /**
     * Maximum bytes per chunk, also used as the length of every iterator's read buffer.
     */
    private final int _chunkSize;

    public InputChunker(int chunkSize) {
        _chunkSize = chunkSize;
    }

    /**
     * Nothing is read here; each loop over the returned Iterable opens its own stream from the
     * source.
     */
    public Iterable<Chunk> chunk(ByteSource source) {
        return new ChunkIterable(source, _chunkSize);
    }

    /**
     * _total is the count of bytes read from the stream up to and including this chunk, not the
     * source size; with size 10 and chunk size 4 the totals run 4, 8, 10.
     */
    public static class Chunk {
        private final byte[] _data;
        private final long _total;
        private final boolean _isFirst;
        private final boolean _isLast;

        @ConstructorProperties({"data", "total", "isFirst", "isLast"})
        public Chunk(byte[] data, long total, boolean isFirst, boolean isLast) {
            _data = data;
            _total = total;
            _isFirst = isFirst;
            _isLast = isLast;
        }

        public byte[] getData() {
            return _data;
        }

        public long getTotal() {
            return _total;
        }

        public boolean isFirst() {
            return _isFirst;
        }

        public boolean isLast() {
            return _isLast;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Chunk)) {
                return false;
            }
            Chunk other = (Chunk) o;
            if (!other.canEqual(this)) {
                return false;
            }
            // Arrays.equals compares array contents, so two chunks holding the same bytes in
            // different arrays are equal.
            if (!Arrays.equals(getData(), other.getData())) {
                return false;
            }
            if (getTotal() != other.getTotal()) {
                return false;
            }
            if (isFirst() != other.isFirst()) {
                return false;
            }
            return isLast() == other.isLast();
        }

        /**
         * Checked from the other side in equals so that a subclass overriding this can refuse
         * equality in both directions.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Chunk;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = result * 59 + Arrays.hashCode(getData());
            long total = getTotal();
            // Folds the 64-bit total into an int by XORing its high half into its low half.
            result = result * 59 + (int) (total >>> 32 ^ total);
            result = result * 59 + (isFirst() ? 79 : 97);
            result = result * 59 + (isLast() ? 79 : 97);
            return result;
        }

        @Override
        public String toString() {
            return "InputChunker.Chunk(_data=" + Arrays.toString(getData()) + ", _total=" + getTotal() + ", _isFirst="
                    + isFirst() + ", _isLast=" + isLast() + ")";
        }
    }

    private static class ChunkIterable implements Iterable<Chunk> {

        private final ByteSource _source;
        private final int _chunkSize;

        ChunkIterable(ByteSource source, int chunkSize) {
            _source = source;
            _chunkSize = chunkSize;
        }

        @Override public Iterator<Chunk> iterator() {
            try {
                // An absent size becomes -1, which ChunkIterator treats as an unknown length; the
                // checked IOException is wrapped because Iterator.iterator cannot throw it.
                return new ChunkIterator(_source.openStream(), _chunkSize, _source.sizeIfKnown().or(-1L));
            }
            catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    public static class ChunkIterator implements Iterator<Chunk>, Closeable {

        private final InputStream _in;
        private final int _chunkSize;
        private final long _expectedTotalLength;
        /**
         * Reused for every read; next copies the bytes out so returned chunks never share this
         * buffer.
         */
        private final byte[] _readBuffer;
        private long _totalRead;
        private static final int NO_PEEK = -2;
        // One byte read ahead when the length is unknown, -1 at the end, NO_PEEK when none.
        private int _peeked = NO_PEEK;

        ChunkIterator(InputStream inputStream, int chunkSize, long expectedTotalLength) {
            _in = inputStream;
            _chunkSize = chunkSize;
            _readBuffer = new byte[_chunkSize];
            _expectedTotalLength = expectedTotalLength;
        }

        /**
         * Only acts on streams that support mark, going back to the stream's mark and then
         * skipping; _totalRead becomes the count skip reports, which can be less than position.
         */
        public void seek(long position) {
            if (!_in.markSupported()) { return; }
            try {
                _in.reset();
                // The read-ahead byte came from the old position, so it is dropped.
                _peeked = NO_PEEK;
                _totalRead = _in.skip(position);
            }
            catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }

        @Override
        public boolean hasNext() {
            // With an unknown length one byte is read ahead to find out whether data remains.
            if (_expectedTotalLength != -1) { return _expectedTotalLength > _totalRead; }
            try {
                return peek() != -1;
            }
            catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }

        private int peek() throws IOException {
            // The stream is read only when no byte is cached, so repeated hasNext calls consume at
            // most one byte until next takes it.
            if (_peeked == NO_PEEK) { _peeked = _in.read(); }
            return _peeked;
        }

        @Override
        public Chunk next() {
            try {
                // Read return value (-1 if there's nothing to read left)
                boolean isReadingFirst = (_totalRead == 0);
                int offset = 0;
                if (_expectedTotalLength == -1) {
                    if (peek() == -1) { throw new NoSuchElementException("No more data left in input"); }
                    // The read-ahead byte becomes the chunk's first byte and the read below fills
                    // the rest from offset 1.
                    _readBuffer[0] = (byte) _peeked;
                    _peeked = NO_PEEK;
                    offset = 1;
                }
                // read may return fewer bytes than asked, so a chunk can be shorter than the chunk
                // size even before the end.
                int numRead = _in.read(_readBuffer, offset, _chunkSize - offset);
                if (numRead == -1) {
                    // End reached right after the read-ahead byte: the chunk holds just that one
                    // byte.
                    if (offset == 0) { throw new NoSuchElementException("No more data left in input"); }
                    numRead = 0;
                }
                numRead += offset;
                _totalRead += numRead;
                // With a known length, example: size 10, chunk size 4 and full reads give totals
                // 4, 8, 10, and only the third chunk is last. Otherwise a read-ahead decides.
                boolean hasReadLast = (_totalRead == _expectedTotalLength)
                        || (_expectedTotalLength == -1 && peek() == -1);

                // Return a new array with the exact number of bytes we read.
                // If this was the last chunk from the input, much of the input read buffer will be empty.
                byte[] returnChunk = new byte[numRead];
                System.arraycopy(_readBuffer, 0, returnChunk, 0, numRead);
                // The stream is closed with the last chunk, so a loop that reads to the end
                // leaves no stream open.
                if (hasReadLast) { _in.close(); }
                return new Chunk(returnChunk, _totalRead, isReadingFirst, hasReadLast);
            }
            catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }

        @Override
        public void close() throws IOException {
            _in.close();
        }

        /**
         * Includes any skip done by seek as well as all bytes handed out in chunks.
         */
        public long getTotalRead() {
            return _totalRead;
        }
    }
}
