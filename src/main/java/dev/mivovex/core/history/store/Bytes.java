/*
 * Encodes and decodes the primitive fields of history files. Writer appends to a growing array,
 * and Reader consumes a fixed array through a cursor, each read mirroring the write of the same
 * name. Every read checks the remaining length first and throws CorruptDataException instead of
 * running past the end. Length-prefixed reads cap the length before they allocate.
 */
package dev.mivovex.core.history.store;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte-level primitives of the history files: unsigned LEB128 varints, fixed longs and
 * length-prefixed UTF-8.
 */
public final class Bytes {

    private Bytes() {
    }

    public static final class Writer {

        private byte[] buf;
        private int size;

        public Writer(int initialCapacity) {
            buf = new byte[Math.max(16, initialCapacity)];
        }

        /**
         * Callers ask for the most bytes a write can take, so a write never has to check space
         * byte by byte.
         */
        private void ensure(int more) {
            if (size + more > buf.length) {
                // The buffer at least doubles, so many small writes stay cheap, and a request
                // larger than that jumps straight to the size needed.
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + more));
            }
        }

        public Writer varint(int v) {
            // Five bytes hold any 32-bit value at seven bits a byte.
            ensure(5);
            // The value is written unsigned, seven bits a byte, low bits first.
            while ((v & ~0x7F) != 0) {
                buf[size++] = (byte) ((v & 0x7F) | 0x80);
                // The shift is unsigned, so a negative value ends after five bytes instead of
                // looping forever; e.g. 300 is written as 0xAC then 0x02.
                v >>>= 7;
            }
            buf[size++] = (byte) v;
            return this;
        }

        public Writer int64(long v) {
            ensure(8);
            // Big-endian: the highest byte goes first.
            for (int shift = 56; shift >= 0; shift -= 8) {
                buf[size++] = (byte) (v >>> shift);
            }
            return this;
        }

        public Writer bytes(byte[] data) {
            return varint(data.length).append(data, data.length);
        }

        Writer append(byte[] data, int length) {
            ensure(length);
            System.arraycopy(data, 0, buf, size, length);
            size += length;
            return this;
        }

        public Writer utf(String s) {
            return bytes(s.getBytes(StandardCharsets.UTF_8));
        }

        public int size() {
            return size;
        }

        public byte[] toByteArray() {
            // Returns a copy trimmed to the written size, whereas array() exposes the live buffer
            // with its spare tail, for callers that pass size() along with it.
            return Arrays.copyOf(buf, size);
        }

        byte[] array() {
            return buf;
        }
    }

    public static final class Reader {

        private final byte[] data;
        private int pos;

        public Reader(byte[] data) {
            this.data = data;
        }

        private void need(int n) throws CorruptDataException {
            // Written as n > remaining rather than pos + n > length, so a huge n cannot overflow
            // the sum; a negative n is corrupt as well.
            if (n < 0 || n > data.length - pos) {
                throw new CorruptDataException("Truncated data at byte " + pos);
            }
        }

        public int varint() throws CorruptDataException {
            int v = 0;
            // At most five bytes are read. Bits of the fifth byte that shift past bit 31 are
            // dropped, so the result can be negative.
            for (int shift = 0; shift < 35; shift += 7) {
                need(1);
                int b = data[pos++];
                v |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return v;
                }
            }
            throw new CorruptDataException("Varint longer than 5 bytes at byte " + pos);
        }

        /** A varint in 0..max (inclusive), else corrupt. */
        public int varint(int max, String what) throws CorruptDataException {
            int v = varint();
            // v < 0 catches a value with its top bit set, which the message prints unsigned as a
            // large number.
            if (v < 0 || v > max) {
                throw new CorruptDataException(what + " out of range: " + Integer.toUnsignedString(v) + " > " + max);
            }
            return v;
        }

        public long int64() throws CorruptDataException {
            need(8);
            long v = 0;
            for (int i = 0; i < 8; i++) {
                // Masking with 0xFF stops each byte from sign-extending over the bits already
                // gathered.
                v = v << 8 | (data[pos++] & 0xFF);
            }
            return v;
        }

        public byte[] bytes(int maxBytes) throws CorruptDataException {
            int n = varint(maxBytes, "Byte length");
            need(n);
            byte[] out = Arrays.copyOfRange(data, pos, pos + n);
            pos += n;
            return out;
        }

        public String utf(int maxBytes) throws CorruptDataException {
            int n = varint(maxBytes, "Text length");
            need(n);
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }

        public void expectEnd() throws CorruptDataException {
            // Called once a framed part has been read fully, so trailing bytes count as corruption
            // rather than being ignored.
            if (pos != data.length) {
                throw new CorruptDataException((data.length - pos) + " bytes left over");
            }
        }
    }
}
