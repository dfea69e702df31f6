/*
 * Adapts a read-only RandomAccessFile to InputStream by handing reads to it and by implementing
 * skip, mark and reset as moves of the file pointer, so a marked position stays reachable whatever
 * read limit was given.
 */
package cattura.utils.io.streams;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessFileInputStream extends InputStream {

    private final RandomAccessFile _raf;
    private long _markedPos;

    public RandomAccessFileInputStream(File file) throws FileNotFoundException {
        _raf = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        return _raf.read();
    }

    @Override
    public int read(byte[] dest) throws IOException {
        return _raf.read(dest);
    }

    @Override
    public int read(byte[] dest, int off, int len) throws IOException {
        return _raf.read(dest, off, len);
    }

    @Override
    public int available() throws IOException {
        // Counts the bytes between the pointer and the end of the file, capped at
        // Integer.MAX_VALUE because the method returns an int.
        return (int) Math.min(_raf.length() - _raf.getFilePointer(), Integer.MAX_VALUE);
    }

    @Override
    public long skip(long len) throws IOException {
        // Seeking past the end is allowed, so the result is the full distance: at pointer 10, skip
        // 5 returns 5 even in a 12-byte file; a target below 0 makes seek throw.
        long current = _raf.getFilePointer();
        _raf.seek(current + len);
        return _raf.getFilePointer() - current;
    }

    @Override
    public void mark(int readLimit) {
        try {
            _markedPos = _raf.getFilePointer();
        }
        catch (IOException exception) {
            // If the pointer can't be read, a later reset rewinds to the start of the file.
            _markedPos = 0;
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void reset() throws IOException {
        _raf.seek(_markedPos);
    }

    @Override
    public void close() throws IOException {
        _raf.close();
    }

    public FileDescriptor getFD() throws IOException {
        return _raf.getFD();
    }

    public FileChannel getChannel() {
        return _raf.getChannel();
    }
}
