/*
 * Maps client-given names onto files under one absolute, normalized root and refuses names that
 * would land outside it. resolve is the check that read and write both go through. list walks the
 * whole tree for schematic names, and write also uses it to count files against maxFiles. children
 * lists a single folder level for browsing. Settings caps both the size of one file and the number
 * of files.
 */
package dev.mivovex.server.library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The server's schematic library: a folder of files that clients name by relative path.
 */
public final class Library {

    /**
     * @param maxFileBytes the largest file the library takes
     * @param maxFiles     the most files it holds
     */
    public record Settings(long maxFileBytes, int maxFiles) { }

    /**
     * Matched case-insensitively, so "Tower.SCHEM" counts; the ".tmp" files write leaves behind
     * never match.
     */
    private static final List<String> SUFFIXES = List.of(".schem", ".schematic", ".nbt");

    private final Path root;
    private final Settings settings;

    public Library(Path root, Settings settings) {
        // With the root normalized once, startsWith on normalized child paths decides containment.
        this.root = root.toAbsolutePath().normalize();
        this.settings = Objects.requireNonNull(settings);
    }

    public Path root() { return root; }

    public Settings settings() { return settings; }

    /**
     * The file a client-given relative name stands for. Absolute names, names that leave the
     * folder and names without a schematic suffix are refused.
     */
    public Path resolve(String name) throws LibraryPathException {
        // Empty, blank, NUL-containing or backslash names are refused before the filesystem is
        // touched, so '/' is the only separator accepted.
        if (name == null || name.isBlank() || name.indexOf('\0') >= 0 || name.indexOf('\\') >= 0)
            throw new LibraryPathException("Bad library name: " + name);
        String lower = name.toLowerCase(Locale.ROOT);
        if (SUFFIXES.stream().noneMatch(lower::endsWith))
            throw new LibraryPathException("Not a schematic name: " + name);
        Path file;
        try {
            // Path.resolve throws a runtime InvalidPathException for names the filesystem cannot
            // represent; it is reported as a bad name instead.
            file = root.resolve(name).normalize();
        } catch (RuntimeException e) {
            throw new LibraryPathException("Bad library name: " + name);
        }
        // normalize has collapsed "..", so "a/../../x.schem" ends up outside root and fails
        // startsWith. An absolute name is checked on its own, because resolving it would replace
        // the root.
        if (Path.of(name).isAbsolute() || !file.startsWith(root) || file.equals(root))
            throw new LibraryPathException("Outside the library: " + name);
        return file;
    }

    /** The relative names of every schematic in the library, sorted. */
    public List<String> list() throws IOException {
        List<String> names = new ArrayList<>();
        // A missing library folder gives an empty list, not an error.
        if (!Files.isDirectory(root)) return names;
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                // Separators become '/' so the listed names take the same form resolve accepts.
                String name = root.relativize(f).toString().replace('\\', '/');
                if (SUFFIXES.stream().anyMatch(name.toLowerCase(Locale.ROOT)::endsWith)) names.add(name);
            });
        }
        names.sort(null);
        return names;
    }

    /** The schematics and folders directly in a library folder ({@code ""} for the top), sorted. */
    public List<Path> children(String folder) throws IOException, LibraryPathException {
        Path dir;
        try {
            // A null folder makes resolve throw inside the try and is reported as a bad name.
            // Unlike resolve, "" is accepted here and gives the root itself.
            dir = root.resolve(folder).normalize();
            if (Path.of(folder).isAbsolute() || !dir.startsWith(root) || folder.indexOf('\\') >= 0) {
                throw new LibraryPathException("Outside the library: " + folder);
            }
        } catch (RuntimeException e) {
            throw new LibraryPathException("Bad library name: " + folder);
        }
        List<Path> children = new ArrayList<>();
        if (!Files.isDirectory(dir)) return children;
        try (Stream<Path> files = Files.list(dir)) {
            // Folders are kept whatever their names; files only when they end in a schematic
            // suffix. The returned paths are absolute.
            files.filter(f -> Files.isDirectory(f) || SUFFIXES.stream()
                    .anyMatch(f.getFileName().toString().toLowerCase(Locale.ROOT)::endsWith)).forEach(children::add);
        }
        children.sort(null);
        return children;
    }

    public byte[] read(String name) throws IOException, LibraryPathException {
        Path file = resolve(name);
        // Refused with the name the client asked for, not the server's folder.
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(name);
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (Files.size(file) > settings.maxFileBytes())
            throw new LibraryPathException("Too large: " + name);
        return Files.readAllBytes(file);
    }

    /** Writes the file whole (through a temporary file, so a reader never sees half of it). */
    public void write(String name, byte[] data) throws IOException, LibraryPathException {
        Path file = resolve(name);
        if (data.length > settings.maxFileBytes())
            throw new LibraryPathException("Too large: " + name);
        // The count is checked only when a new file would be created, so overwriting still works
        // in a full library. list walks the whole tree on every call.
        if (!Files.exists(file) && list().size() >= settings.maxFiles())
            throw new LibraryPathException("The library is full");
        // Creates any subfolders the name contains, e.g. "a/b" for "a/b/c.schem".
        Files.createDirectories(file.getParent());
        // Example: "a/c.schem" is written first as "a/c.schem.tmp" beside it.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        // With ATOMIC_MOVE, a filesystem that cannot move atomically throws
        // AtomicMoveNotSupportedException and does not fall back to copying.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
