package dev.mivovex.protocol.v2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** A growing frame encoder; the counterpart of {@link WireReader}. */
public final class WireWriter {

    private byte[] buf = new byte[64];
    private int n;

    public WireWriter u8(int v) {
        if (n == buf.length) buf = Arrays.copyOf(buf, n * 2);
        buf[n++] = (byte) v;
        return this;
    }

    public WireWriter bool(boolean v) {
        return u8(v ? 1 : 0);
    }

    /** Unsigned LEB128. */
    public WireWriter varlong(long v) {
        while ((v & ~0x7FL) != 0) {
            u8((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return u8((int) v);
    }

    public WireWriter varint(int v) {
        return varlong(v & 0xFFFFFFFFL);
    }

    /** Zigzag, so small negative values stay short. */
    public WireWriter sint(int v) {
        return varint((v << 1) ^ (v >> 31));
    }

    public WireWriter slong(long v) {
        return varlong((v << 1) ^ (v >> 63));
    }

    public WireWriter i64(long v) {
        for (int s = 56; s >= 0; s -= 8) u8((int) (v >>> s));
        return this;
    }

    public WireWriter f32(float v) {
        int b = Float.floatToIntBits(v);
        for (int s = 24; s >= 0; s -= 8) u8(b >>> s);
        return this;
    }

    public WireWriter f64(double v) {
        return i64(Double.doubleToLongBits(v));
    }

    public WireWriter uuid(UUID v) {
        return i64(v.getMostSignificantBits()).i64(v.getLeastSignificantBits());
    }

    /** Raw bytes, no length. */
    public WireWriter raw(byte[] v) {
        if (n + v.length > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + v.length));
        System.arraycopy(v, 0, buf, n, v.length);
        n += v.length;
        return this;
    }

    /** Length-prefixed bytes. */
    public WireWriter bytes(byte[] v) {
        return varint(v.length).raw(v);
    }

    /** Length-prefixed UTF-8. */
    public WireWriter utf(String v) {
        return bytes(v.getBytes(StandardCharsets.UTF_8));
    }

    public int size() {
        return n;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, n);
    }
}
