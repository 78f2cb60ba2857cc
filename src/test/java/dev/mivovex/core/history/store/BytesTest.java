/*
 * Round-trips values through Bytes.Writer and Bytes.Reader. Checks that each kind of malformed
 * input raises CorruptDataException: a value over its bound, truncation, an overlong varint, a
 * short string, trailing bytes, a negative biome index, or a stored body whose size or length does
 * not match.
 */
package dev.mivovex.core.history.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BytesTest {

    @Test
    void valuesReadBackAsWritten() throws CorruptDataException {
        // -1 written as a varint reads back as -1, so negative ints round-trip.
        byte[] data = new Bytes.Writer(1).varint(0).varint(300).varint(-1).varint(65_536)
                .int64(Long.MIN_VALUE + 5).utf("grüß").toByteArray();
        Bytes.Reader in = new Bytes.Reader(data);
        assertEquals(0, in.varint());
        assertEquals(300, in.varint());
        assertEquals(-1, in.varint());
        // The maximum is inclusive.
        assertEquals(65_536, in.varint(65_536, "count"));
        assertEquals(Long.MIN_VALUE + 5, in.int64());
        // "grüß" is 4 characters but 6 UTF-8 bytes, since ü and ß take two each. The bound of 6 is
        // exactly enough.
        assertEquals("grüß", in.utf(6));
        // expectEnd passes only when every byte has been consumed.
        in.expectEnd();
    }

    @Test
    void badInputIsCorrupt() {
        byte[] data = new Bytes.Writer(8).varint(70_000).utf("abc").toByteArray();
        // 70,000 is over the inclusive bound of 65,536.
        assertThrows(CorruptDataException.class, () -> new Bytes.Reader(data).varint(65_536, "count"));
        // 70,000 needs three 7-bit varint bytes, so cutting the data to 2 bytes truncates it.
        assertThrows(CorruptDataException.class, () -> new Bytes.Reader(Arrays.copyOf(data, 2)).varint());
        // Five bytes with the continuation bit set, then a sixth, make a varint longer than an int
        // can hold.
        assertThrows(CorruptDataException.class, () -> new Bytes.Reader(new byte[] {-1, -1, -1, -1, -1, 1}).varint());
        Bytes.Reader in = new Bytes.Reader(data);
        assertThrows(CorruptDataException.class, () -> {
            in.varint();
            // "abc" is 3 bytes, so a bound of 2 is refused.
            in.utf(2);
        });
        // A fresh reader has unread bytes, so expectEnd throws.
        assertThrows(CorruptDataException.class, new Bytes.Reader(data)::expectEnd);
        // A biome batch whose before index reads back negative.
        Bytes.Writer batch = new Bytes.Writer(16).varint(1).varint(1).utf("test:plains")
                .varint(0).varint(0).varint(0).varint(-1).varint(0);
        // decode must reject the -1 index.
        assertThrows(CorruptDataException.class, () -> BiomeCodec.decode(SectionCodec.finish(batch), 1));
    }

    @Test
    void storedBodiesKeepTheirSizeCap() throws CorruptDataException {
        Bytes.Writer raw = new Bytes.Writer(16);
        for (int i = 0; i < 1000; i++) {
            raw.varint(i);
        }
        byte[] body = SectionCodec.finish(raw);
        // raw unpacks a finished body against its expected size, and the exact size gives back the
        // original bytes.
        assertArrayEquals(raw.toByteArray(), SectionCodec.raw(body, raw.size()));
        // A cap one below the real size is refused.
        assertThrows(CorruptDataException.class, () -> SectionCodec.raw(body, raw.size() - 1));
        // A body cut short by 3 bytes, or one byte longer, is refused.
        assertThrows(CorruptDataException.class, () -> SectionCodec.raw(Arrays.copyOf(body, body.length - 3), raw.size()));
        assertThrows(CorruptDataException.class, () -> SectionCodec.raw(Arrays.copyOf(body, body.length + 1), raw.size()));
    }
}
