/*
 * Exposes a file as a Guava ByteSource where each openStream call opens a new
 * RandomAccessFileInputStream, and the size comes from File.length(), which is 0 for a missing
 * file.
 */
package cattura.utils.io.streams;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RandomAccessFileByteSource extends ByteSource {

    private final File _file;

    public RandomAccessFileByteSource(File file) {
        _file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new RandomAccessFileInputStream(_file);
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        return Optional.of(_file.length());
    }
}
