/*
 * Checks that the schematic library reads, writes and lists names relative to its folder. It also
 * checks that LibraryPathException is thrown for names outside the folder, absolute paths, names
 * without .schem, and data over the size limit.
 */
package dev.mivovex.server.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    @Test
    void namesStayInsideTheLibrary(@TempDir Path dir) throws Exception {
        Library library = new Library(dir.resolve("library"), new Library.Settings(1 << 10, 10));
        library.write("trees/oak.schem", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, library.read("trees/oak.schem"));
        assertEquals(List.of("trees/oak.schem"), library.list());
        // Both climbing names end outside the folder, and the absolute path is refused even though
        // it points inside.
        for (String name : List.of("../b.schem", "trees/../../b.schem", dir.resolve("library/b.schem").toString(), "b.txt")) {
            assertThrows(LibraryPathException.class, () -> library.write(name, new byte[1]), name);
        }
        assertEquals("Outside the library: ../b.schem", assertThrows(LibraryPathException.class, () -> library.resolve("../b.schem")).getMessage());
        // 2048 bytes is over the 1 << 10 = 1024 passed first in Settings.
        assertThrows(LibraryPathException.class, () -> library.write("big.schem", new byte[2048]));
    }
}
