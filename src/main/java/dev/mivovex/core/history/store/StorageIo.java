/*
 * Wraps the history store's file-system calls in default methods that go straight to
 * java.nio.file, so a replacement can override single methods to fail while the rest behave
 * normally. SYSTEM is an anonymous instance that overrides nothing. writeAtomic stages data in a
 * sibling ".tmp" file and renames it over the target. list and size treat a missing folder or file
 * as empty rather than as an error.
 */
package dev.mivovex.core.history.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The file operations of the history store, replaceable so failures can be simulated.
 */
public interface StorageIo {

    /** The real file system. */
    StorageIo SYSTEM = new StorageIo() {
    };

    default void createDirectories(Path dir) throws IOException {
        Files.createDirectories(dir);
    }

    /** Writes the file whole or not at all: a temporary file, forced to disk, moved over the target. */
    default void writeAtomic(Path file, byte[] data) throws IOException {
        // The temporary file lives in the target's own folder so the rename stays within one
        // directory. CREATE with TRUNCATE_EXISTING reuses a ".tmp" left by an earlier failed
        // write.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // FileChannel.write may write fewer bytes than remain, so it is repeated until the
            // buffer is drained.
            while (buffer.hasRemaining()) {
                out.write(buffer);
            }
            // Content and metadata reach the disk before the rename makes them visible under the
            // target's name.
            out.force(true);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system cannot rename atomically, a plain replacing move is used
            // instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    default byte[] read(Path file) throws IOException {
        return Files.readAllBytes(file);
    }

    /** The entries of a folder, empty when it does not exist. */
    default List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        // A path that is missing or is a regular file yields an empty list, not an exception.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            entries.forEach(out::add);
        }
        return out;
    }

    /** Deletes a file or an empty folder; a missing one is no error. */
    default void delete(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /** The size in bytes, 0 when the file is gone. */
    default long size(Path file) throws IOException {
        try {
            return Files.size(file);
        } catch (NoSuchFileException e) {
            return 0;
        }
    }
}
