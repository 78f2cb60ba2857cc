package dev.mivovex.core.nbt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class NbtIoTest {

    private static final NbtLimits WIDE = new NbtLimits(1 << 20, 512);

    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    @Test
    void readsAndWritesServerBytes() throws IOException {
        // The format's classic sample: a compound named "hello world" holding name = "Bananrama".
        byte[] sample = bytes(10, 0, 11, 'h', 'e', 'l', 'l', 'o', ' ', 'w', 'o', 'r', 'l', 'd',
                8, 0, 4, 'n', 'a', 'm', 'e', 0, 9, 'B', 'a', 'n', 'a', 'n', 'r', 'a', 'm', 'a', 0);
        NbtCompound read = NbtIo.fromBytes(sample, WIDE);
        assertEquals("Bananrama", read.getString("name"));
        // Written back with the empty root name, big-endian lengths.
        assertArrayEquals(bytes(10, 0, 0, 8, 0, 4, 'n', 'a', 'm', 'e', 0, 9, 'B', 'a', 'n', 'a', 'n', 'r', 'a', 'm', 'a', 0),
                NbtIo.toBytes(read));
        assertArrayEquals(bytes(10, 0, 0, 3, 0, 1, 'i', 0, 0, 1, 2, 9, 0, 1, 'l', 0, 0, 0, 0, 0, 0),
                NbtIo.toBytes(new NbtCompound().put("i", 258).put("l", List.of())));
    }

    @Test
    void roundTripsEveryTagType() throws IOException {
        NbtCompound inner = new NbtCompound().put("s", "\u00e9\u0000x").put("d", -1.5);
        NbtCompound all = new NbtCompound().put("b", (byte) -3).put("sh", (short) 300).put("i", -7)
                .put("l", Long.MIN_VALUE).put("f", 2.5f).put("ba", new byte[] {1, -2})
                .put("list", List.of(inner, new NbtCompound())).put("c", inner)
                .put("ia", new int[] {1, 2}).put("la", new long[] {-1L}).put("nested", List.of(List.of(1), List.of()));
        NbtCompound back = NbtIo.fromBytes(NbtIo.toBytes(all), WIDE);
        assertEquals(all, back);
        assertEquals(all.hashCode(), back.hashCode());
        assertEquals(List.copyOf(all.keys()), List.copyOf(back.keys()));
        NbtCompound copy = back.copy();
        ((int[]) copy.get("ia"))[0] = 9;
        assertNotEquals(back, copy);
    }

    @Test
    void refusesWhatBreaksTheRulesOrLimits() {
        assertThrows(IllegalArgumentException.class, () -> new NbtCompound().put("m", List.of(1, "a")));
        assertThrows(IllegalArgumentException.class, () -> new NbtCompound().put("o", new Object()));
        byte[] nested = NbtIo.toBytes(new NbtCompound().put("l", List.of(List.of(List.of(List.of())))));
        assertDoesNotThrow(() -> NbtIo.fromBytes(nested, new NbtLimits(1000, 4)));
        assertThrows(IOException.class, () -> NbtIo.fromBytes(nested, new NbtLimits(1000, 3)));
        byte[] big = NbtIo.toBytes(new NbtCompound().put("a", new byte[500]));
        assertThrows(IOException.class, () -> NbtIo.fromBytes(big, new NbtLimits(500, 512)));
        assertDoesNotThrow(() -> NbtIo.fromBytes(big, new NbtLimits(600, 512)));
        // An int array claiming more elements than bytes follow, a typeless list with entries,
        // a list root, and bytes cut short.
        assertThrows(IOException.class, () -> NbtIo.fromBytes(bytes(10, 0, 0, 11, 0, 1, 'a', 0x7f, 0, 0, 0, 0), WIDE));
        assertThrows(IOException.class, () -> NbtIo.fromBytes(bytes(10, 0, 0, 9, 0, 1, 'a', 0, 0, 0, 0, 5, 0), WIDE));
        assertThrows(IOException.class, () -> NbtIo.fromBytes(bytes(9, 0, 0, 0, 0, 0, 0, 0), WIDE));
        assertThrows(IOException.class, () -> NbtIo.fromBytes(bytes(10, 0, 0, 3, 0, 1, 'i', 0), WIDE));
    }
}
