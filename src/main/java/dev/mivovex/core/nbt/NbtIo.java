/*
 * Converts between NbtCompound and binary tags. toBytes writes a compound type byte and an empty
 * root name, then the compound body through the recursive write. fromBytes reads the same header
 * and hands the body to a Reader, which recurses by tag type. type() maps a Java value to its tag
 * id and is shared by NbtCompound.put and the writer, so both agree on what may be stored. Reading
 * is bounded in several ways. Depth is checked on entry to each tag, and array and list lengths
 * are checked against the unread bytes before anything is allocated. After each tag, the bytes
 * consumed plus TAG_COST per tag counted so far must stay within the limit.
 */
package dev.mivovex.core.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary NBT as the server writes it: big-endian, a root compound tag with an empty name, strings in
 * modified UTF-8.
 */
public final class NbtIo {

    /** What every tag read adds to the accounted bytes, on top of the bytes it takes. */
    public static final int TAG_COST = 16;

    /**
     * Tag ids, written as the type byte before each named tag and as a list's element type.
     */
    private static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    private NbtIo() {}

    /** The bytes of a compound as the root tag. */
    public static byte[] toBytes(NbtCompound root) {
        var bytes = new ByteArrayOutputStream(256);
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(COMPOUND);
            // writeUTF writes a two-byte length before the modified UTF-8 bytes, so the empty root
            // name is two zero bytes.
            out.writeUTF("");
            write(out, root);
        } catch (IOException impossible) {
            // The byte stream itself never fails, but writeUTF throws UTFDataFormatException for a
            // string over 65535 encoded bytes, and that surfaces here unchecked.
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a root compound tag.
     *
     * @throws IOException when the bytes are not NBT with a compound root, or exceed the limits
     */
    public static NbtCompound fromBytes(byte[] data, NbtLimits limits) throws IOException {
        var reader = new Reader(data, limits);
        // readByte on empty input throws EOFException, so empty data fails with an IOException as
        // well.
        if (reader.in.readByte() != COMPOUND) throw new IOException("root tag must be a compound");
        reader.in.readUTF();
        // The root is read at depth 0 and its children at depth 1.
        return (NbtCompound) reader.read(COMPOUND, 0);
    }

    /** The tag type of a value; throws IllegalArgumentException when it has none. */
    static int type(Object v) {
        if (v instanceof Byte) return BYTE;
        if (v instanceof Short) return SHORT;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof Float) return FLOAT;
        if (v instanceof Double) return DOUBLE;
        if (v instanceof byte[]) return BYTE_ARRAY;
        if (v instanceof String) return STRING;
        if (v instanceof NbtCompound) return COMPOUND;
        if (v instanceof int[]) return INT_ARRAY;
        if (v instanceof long[]) return LONG_ARRAY;
        if (v instanceof List<?> list) {
            // Starts at END. The first element fixes the type, and any later one that differs
            // throws. Nested lists all report LIST, so their own element types need not match each
            // other.
            int element = END;
            for (Object e : list) {
                int t = type(e);
                if (element != END && t != element) throw new IllegalArgumentException("list mixes tag types");
                element = t;
            }
            return LIST;
        }
        throw new IllegalArgumentException("no tag type for " + (v == null ? "null" : v.getClass().getName()));
    }

    private static void write(DataOutputStream out, Object v) throws IOException {
        switch (v) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case byte[] a -> {
                out.writeInt(a.length);
                out.write(a);
            }
            case String s -> out.writeUTF(s);
            case List<?> list -> {
                // An empty list is written with the end type, as the server does.
                out.writeByte(list.isEmpty() ? END : type(list.get(0)));
                out.writeInt(list.size());
                for (Object e : list) write(out, e);
            }
            case NbtCompound c -> {
                for (String key : c.keys()) {
                    Object e = c.get(key);
                    // Each named tag is its type byte, its key, then its payload; the END byte
                    // after the last one closes the compound.
                    out.writeByte(type(e));
                    out.writeUTF(key);
                    write(out, e);
                }
                out.writeByte(END);
            }
            case int[] a -> {
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
            }
            case long[] a -> {
                out.writeInt(a.length);
                for (long l : a) out.writeLong(l);
            }
            default -> throw new IllegalArgumentException("no tag type for " + v.getClass().getName());
        }
    }

    private static final class Reader {
        final ByteArrayInputStream bytes;
        final DataInputStream in;
        final NbtLimits limits;
        /**
         * The total input length. Subtracting available() from it gives the number of bytes
         * consumed so far.
         */
        final int size;
        /**
         * Counts every tag read so far, nested ones included, across the whole root.
         */
        long tags;

        Reader(byte[] data, NbtLimits limits) {
            this.bytes = new ByteArrayInputStream(data);
            this.in = new DataInputStream(bytes);
            this.limits = limits;
            this.size = data.length;
        }

        Object read(int type, int depth) throws IOException {
            // With maxDepth 512, a tag at depth 513 is refused before anything of it is read.
            if (depth > limits.maxDepth()) throw new IOException("NBT nested deeper than " + limits.maxDepth());
            // Counted before the payload, so the check below already includes this tag.
            tags++;
            Object value = switch (type) {
                case BYTE -> in.readByte();
                case SHORT -> in.readShort();
                case INT -> in.readInt();
                case LONG -> in.readLong();
                case FLOAT -> in.readFloat();
                case DOUBLE -> in.readDouble();
                case BYTE_ARRAY -> {
                    byte[] a = new byte[length(1)];
                    in.readFully(a);
                    yield a;
                }
                case STRING -> in.readUTF();
                case LIST -> {
                    int element = in.readByte();
                    int n = in.readInt();
                    // A list typed END is accepted only when empty.
                    if (element == END && n > 0) throw new IOException("list of " + n + " without a type");
                    // Every element takes at least one byte, so a count past what is left is a lie.
                    if (n < 0 || n > bytes.available()) throw new IOException("bad list length " + n);
                    List<Object> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) list.add(read(element, depth + 1));
                    yield list;
                }
                case COMPOUND -> {
                    NbtCompound c = new NbtCompound();
                    // Type bytes are read until END. A repeated key overwrites the earlier value,
                    // which keeps its original position.
                    for (int t; (t = in.readByte()) != END; ) {
                        String key = in.readUTF();
                        c.put(key, read(t, depth + 1));
                    }
                    yield c;
                }
                case INT_ARRAY -> {
                    int[] a = new int[length(4)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    yield a;
                }
                case LONG_ARRAY -> {
                    long[] a = new long[length(8)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    yield a;
                }
                // Any id outside 1–12 ends up here.
                default -> throw new IOException("unknown tag type " + type);
            };
            // Runs after the payload, so a compound's check covers all its children. For example,
            // 40 bytes consumed across 3 tags accounts as 40 + 3 × 16 = 88.
            if ((size - bytes.available()) + tags * TAG_COST > limits.maxBytes()) {
                throw new IOException("NBT larger than " + limits.maxBytes() + " bytes");
            }
            return value;
        }

        // An array length read before its elements, checked against what is left before allocating.
        private int length(int width) throws IOException {
            int n = in.readInt();
            // Multiplying in long avoids int overflow: a count of 600,000,000 at width 8 is 4.8
            // billion, past the int range.
            if (n < 0 || (long) n * width > bytes.available()) throw new IOException("bad array length " + n);
            return n;
        }
    }
}
