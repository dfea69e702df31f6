/*
 * Extends File with path joining, and with reads and writes that hand back an Either instead of
 * throwing. Each read first checks that the file exists and, if it doesn't, returns a
 * FileNotFoundException naming the absolute path. Atomic writes fill a temporary sibling file and
 * then replace this file in one atomic move, so readers see either the old or the complete new
 * contents.
 */
package cattura.utils.io.wrappers;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import jodd.io.FileNameUtil;
import jodd.io.FileUtil;
import jodd.net.MimeTypes;

public class FileWrapper extends File {

    /**
     * Nulls among path parts are dropped: ("a", null, "b") joins to "a" + separator + "b".
     */
    private static final Joiner JOINER = Joiner.on(File.separator).skipNulls();

    public FileWrapper(File file) {
        // Stores the absolute path, so a relative file is resolved against the working directory
        // at construction.
        this(file.getAbsolutePath());
    }

    public FileWrapper(File file, String name) {
        this(file.getAbsolutePath(), name);
    }

    public FileWrapper(String... pathParts) {
        super(JOINER.join(pathParts));
    }

    public FileWrapper getChild(String... path) {
        // Parts are appended below this file's absolute path, with nulls skipped as in the
        // constructor.
        return new FileWrapper(getAbsolutePath() + java.io.File.separator + JOINER.join(path));
    }

    public Either<String> read() {
        if (!exists()) {
            return Either.make(new FileNotFoundException(getAbsolutePath()));
        }

        return ExceptionUtils.asEither(() -> FileUtil.readString(this));
    }

    public Either<List<String>> readLines() {
        if (!exists()) {
            return Either.make(new FileNotFoundException(getAbsolutePath()));
        }

        return ExceptionUtils.asEither(() -> Arrays.asList(FileUtil.readLines(this)));
    }

    public Either<byte[]> readBytes() {
        if (!exists()) {
            return Either.make(new FileNotFoundException(getAbsolutePath()));
        }

        return ExceptionUtils.asEither(() -> FileUtil.readBytes(this));
    }

    public Either<FileWrapper> write(String contents) {
        return ExceptionUtils.asEither(() -> {
            FileUtil.writeString(this, contents);
            return this;
        });
    }

    public Either<FileWrapper> write(byte[] contents) {
        return ExceptionUtils.asEither(() -> {
            FileUtil.writeBytes(this, contents);
            return this;
        });
    }

    public Either<FileWrapper> write(InputStream contents) {
        return ExceptionUtils.asEither(() -> {
            FileUtil.writeStream(this, contents);
            return this;
        });
    }

    public Either<FileWrapper> moveAtomic(File destination) {
        return ExceptionUtils.asEither(() -> {
            // REPLACE_EXISTING lets the move overwrite the destination; ATOMIC_MOVE makes it throw
            // rather than copy when the rename can't be atomic, as across file stores. It returns
            // this source wrapper, not the destination.
            Files.move(this.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return this;
        });
    }

    public Either<FileWrapper> writeAtomic(String contents) {
        // The last flatMap swaps the temporary wrapper that moveAtomic returns for this one, so
        // callers get the target file.
        return tempAtomicWriteFile().write(contents).flatMap(tempFile -> tempFile.moveAtomic(this))
                .flatMap(moved -> ExceptionUtils.asEither(() -> this));
    }

    public Either<FileWrapper> writeAtomic(byte[] contents) {
        return tempAtomicWriteFile().write(contents).flatMap(tempFile -> tempFile.moveAtomic(this))
                .flatMap(moved -> ExceptionUtils.asEither(() -> this));
    }

    public String extension() {
        return FileNameUtil.getExtension(this.getName());
    }

    public String type() {
        try {
            // probeContentType returns null when it can't tell the type; the extension lookup is
            // used only when it throws.
            return Files.probeContentType(this.toPath());
        }
        catch (IOException exception) {
            return MimeTypes.getMimeType(extension());
        }
    }

    // Temporary file in the same directory, so the final move can be atomic
    private FileWrapper tempAtomicWriteFile() {
        // For "/data/a.txt" this gives "/data/~a.txt.<nanoTime>.tmp"; the nanoTime suffix makes a
        // clash with an earlier temporary file unlikely.
        return new FileWrapper(getAbsoluteFile().getParentFile()).getChild("~" + getName() + "." + System.nanoTime() + ".tmp");
    }
}
