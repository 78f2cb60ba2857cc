/*
 * Turns every Message record into a byte frame and back by reflection over record components, so
 * the record declarations are the protocol itself. encode writes the type id and hands the record
 * to write, which recurses by declared type. decode checks the length, the id and the sending side
 * before read, which mirrors write, and then calls the reader's end. SHAPES and SUBTYPES cache the
 * per-class reflection that both directions need. peekType runs a full decode and throws the
 * result away.
 */
package dev.mivovex.protocol.v2;

import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.HeightmapSpec;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The wire form of every {@link Message}, shared by client and server. A frame is the
 * {@link MessageType} id, then the record's components in order:
 * <ul>
 *   <li>int and long as zigzag varints, byte and boolean as one byte, float and double as IEEE
 *   bits;</li>
 *   <li>a reference component as a presence byte, then its value (list elements have none);</li>
 *   <li>String as length-prefixed UTF-8, UUID as two longs, {@link Sha256} as its 32 bytes;</li>
 *   <li>an enum by ordinal, a sealed type as the index of its permitted subtype and then that
 *   subtype, a record as its components;</li>
 *   <li>arrays, lists and sets as a count and the elements;</li>
 *   <li>a {@link HeightmapSpec} with its image compressed by {@link HeightmapImages}.</li>
 * </ul>
 * Counts never exceed the bytes left, nesting is bounded, trailing bytes are refused and a record
 * whose constructor refuses the values is malformed.
 */
public final class Codec {

    /** Deepest nesting of records, sealed types and collections in one frame. */
    private static final int MAX_DEPTH = 40;

    /**
     * A subtype's position in this array is the variant number that is written and read, so both
     * ends must see the same order.
     */
    private static final ClassValue<Class<?>[]> SUBTYPES = new ClassValue<>() {
        @Override protected Class<?>[] computeValue(Class<?> type) {
            return type.getPermittedSubclasses();
        }
    };

    /**
     * Collects each component's accessor, generic type and raw type in declared order, then the
     * constructor taking the raw types in that order, which is the canonical one. The generic
     * types keep List element types for element().
     */
    private static final ClassValue<Shape> SHAPES = new ClassValue<>() {
        @Override protected Shape computeValue(Class<?> type) {
            RecordComponent[] rc = type.getRecordComponents();
            Method[] get = new Method[rc.length];
            Type[] types = new Type[rc.length];
            Class<?>[] raw = new Class<?>[rc.length];
            for (int i = 0; i < rc.length; i++) {
                get[i] = rc[i].getAccessor();
                // setAccessible lets records that are not public still be read and built.
                get[i].setAccessible(true);
                types[i] = rc[i].getGenericType();
                raw[i] = rc[i].getType();
            }
            try {
                Constructor<?> make = type.getDeclaredConstructor(raw);
                make.setAccessible(true);
                return new Shape(get, types, make);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private record Shape(Method[] get, Type[] types, Constructor<?> make) { }

    private Codec() {}

    /**
     * The type of a whole frame, or null for an empty, unknown, truncated or otherwise malformed
     * one; never throws.
     */
    public static MessageType peekType(byte[] frame) {
        MessageType type = typeByte(frame);
        if (type == null) return null;
        try {
            // The limit and the direction follow the type's own side, so a stream type, which both
            // sides may send, is checked as a client frame.
            decode(frame, type.fromClient() ? ProtocolV2.MAX_C2S_FRAME : ProtocolV2.MAX_S2C_FRAME, type.fromClient());
            return type;
        } catch (ProtocolException | RuntimeException e) {
            return null;
        }
    }

    /** The type its first byte names, or null. */
    private static MessageType typeByte(byte[] frame) {
        // & 0xFF reads the byte as unsigned, so a first byte of -1 looks up id 255.
        return frame == null || frame.length == 0 ? null : MessageType.byId(frame[0] & 0xFF);
    }

    /** A client frame; refused over {@link ProtocolV2#MAX_C2S_FRAME}. */
    public static byte[] encodeC2S(C2S message) throws ProtocolException {
        return encode(message, ProtocolV2.MAX_C2S_FRAME);
    }

    /** A server frame; refused over {@link ProtocolV2#MAX_S2C_FRAME}. */
    public static byte[] encodeS2C(S2C message) throws ProtocolException {
        return encode(message, ProtocolV2.MAX_S2C_FRAME);
    }

    /** A frame a client sent. */
    public static C2S decodeC2S(byte[] frame) throws ProtocolException {
        return (C2S) decode(frame, ProtocolV2.MAX_C2S_FRAME, true);
    }

    /** A frame the server sent. */
    public static S2C decodeS2C(byte[] frame) throws ProtocolException {
        return (S2C) decode(frame, ProtocolV2.MAX_S2C_FRAME, false);
    }

    private static byte[] encode(Message message, int limit) throws ProtocolException {
        MessageType type = message.type();
        WireWriter w = new WireWriter().u8(type.id());
        write(w, type.type(), message, 0);
        // The size is known only after the whole frame is built, so an oversized message is fully
        // encoded before it is refused.
        if (w.size() > limit) {
            throw new ProtocolException(type + " frame of " + w.size() + " bytes over the limit of " + limit);
        }
        return w.toByteArray();
    }

    private static Message decode(byte[] frame, int limit, boolean fromClient) throws ProtocolException {
        // Checked before any parsing, so an oversized frame is refused without decoding a byte.
        if (frame.length > limit) {
            throw WireReader.malformed("Frame of " + frame.length + " bytes over the limit of " + limit);
        }
        MessageType type = typeByte(frame);
        if (type == null) {
            throw WireReader.malformed(frame.length == 0 ? "Empty frame" : "Unknown message type " + (frame[0] & 0xFF));
        }
        // A record implementing both C2S and S2C passes either way, while a server-only type
        // arriving from a client is refused here.
        if (fromClient ? !type.fromClient() : !type.fromServer()) {
            throw WireReader.malformed(type + " cannot come from the " + (fromClient ? "client" : "server"));
        }
        WireReader r = new WireReader(frame);
        // Skips the id byte that typeByte already interpreted.
        r.u8();
        Message message = (Message) read(r, type.type(), 0);
        r.end();
        return message;
    }

    private static void write(WireWriter w, Type type, Object v, int depth) {
        Class<?> c = raw(type);
        // Depth grows by one for each record component, array or collection element and sealed
        // variant; the top-level record is at 0, so depth 41 is refused.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Nested deeper than " + MAX_DEPTH);
        // Boxed and primitive types share one form; a null never reaches here from a record
        // component, because the presence byte already decided it.
        if (c == int.class || c == Integer.class) w.sint((Integer) v);
        else if (c == long.class || c == Long.class) w.slong((Long) v);
        else if (c == boolean.class || c == Boolean.class) w.bool((Boolean) v);
        else if (c == float.class || c == Float.class) w.f32((Float) v);
        else if (c == double.class || c == Double.class) w.f64((Double) v);
        else if (c == byte.class || c == Byte.class) w.u8((Byte) v);
        else if (c == String.class) w.utf((String) v);
        else if (c == UUID.class) w.uuid((UUID) v);
        else if (c == byte[].class) w.bytes((byte[]) v);
        else if (c == Sha256.class) w.raw(((Sha256) v).bytes());
        else if (c == HeightmapSpec.class) {
            HeightmapSpec h = (HeightmapSpec) v;
            // The side goes as an unsigned varint, heightBlocks as zigzag, lower as one byte, then
            // the compressed image; read takes them in the same order.
            w.varint(h.side()).sint(h.heightBlocks()).bool(h.lower());
            w.bytes(HeightmapImages.deflate(h.heights(), h.side()));
        } else if (c.isEnum()) w.varint(((Enum<?>) v).ordinal());
        else if (c.isArray()) {
            int n = Array.getLength(v);
            w.varint(n);
            // Array elements get no presence byte, so an int[] becomes the count and then one
            // zigzag varint per element.
            for (int i = 0; i < n; i++) write(w, c.getComponentType(), Array.get(v, i), depth + 1);
        } else if (Collection.class.isAssignableFrom(c)) {
            w.varint(((Collection<?>) v).size());
            // A set's own order changes from one instance to the next; it is written sorted, so equal messages make equal frames.
            Collection<?> items = v instanceof Set<?> set ? set.stream().sorted().toList() : (Collection<?>) v;
            // element(type) needs the declared generic type, so a raw Collection component is
            // refused.
            for (Object e : items) write(w, element(type), e, depth + 1);
        } else if (c.isRecord()) {
            Shape s = SHAPES.get(c);
            for (int i = 0; i < s.get.length; i++) {
                Object value;
                try {
                    value = s.get[i].invoke(v);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
                // Only primitive components skip the presence byte: Run's Boolean loadChunks =
                // null becomes a single 0 byte, and true becomes 1 followed by 1.
                if (s.types[i] instanceof Class<?> k && k.isPrimitive()) {
                    write(w, k, value, depth + 1);
                } else {
                    w.bool(value != null);
                    if (value != null) write(w, s.types[i], value, depth + 1);
                }
            }
        } else if (c.isSealed()) {
            Class<?>[] subs = SUBTYPES.get(c);
            for (int i = 0; i < subs.length; i++) {
                // The first permitted subtype that matches is chosen, and its index is the variant
                // number.
                if (subs[i].isInstance(v)) {
                    w.varint(i);
                    write(w, subs[i], v, depth + 1);
                    return;
                }
            }
            throw new IllegalArgumentException(v.getClass() + " is not a permitted " + c);
        } else {
            throw new IllegalArgumentException("No wire form for " + c.getName());
        }
    }

    /**
     * Mirrors write branch by branch, so a change to either method must be made in both or frames
     * stop decoding.
     */
    private static Object read(WireReader r, Type type, int depth) throws ProtocolException {
        Class<?> c = raw(type);
        if (depth > MAX_DEPTH) throw WireReader.malformed("Nested deeper than " + MAX_DEPTH);
        if (c == int.class || c == Integer.class) return r.sint();
        if (c == long.class || c == Long.class) return r.slong();
        if (c == boolean.class || c == Boolean.class) return r.bool();
        if (c == float.class || c == Float.class) return r.f32();
        if (c == double.class || c == Double.class) return r.f64();
        // u8 gives 0-255 and the cast restores the signed byte: 200 becomes -56.
        if (c == byte.class || c == Byte.class) return (byte) r.u8();
        if (c == String.class) return r.utf();
        if (c == UUID.class) return r.uuid();
        if (c == byte[].class) return r.bytes();
        if (c == Sha256.class) return new Sha256(r.raw(Sha256.BYTES));
        if (c == HeightmapSpec.class) {
            int side = r.varint();
            // The side is bounded before inflating, so inflate only ever receives a side from 1 to
            // MAX_SIDE.
            if (side < 1 || side > HeightmapSpec.MAX_SIDE) throw WireReader.malformed("Heightmap side " + side);
            int heightBlocks = r.sint();
            boolean lower = r.bool();
            byte[] heights = HeightmapImages.inflate(r.bytes(), side);
            try {
                return new HeightmapSpec(side, heights, heightBlocks, lower);
            } catch (IllegalArgumentException e) {
                throw WireReader.malformed("Bad heightmap: " + e.getMessage());
            }
        }
        if (c.isEnum()) {
            Object[] all = c.getEnumConstants();
            int i = r.varint();
            if (i >= all.length) throw WireReader.malformed("No " + c.getSimpleName() + " " + i);
            return all[i];
        }
        if (c.isArray()) {
            // count is bounded by the bytes left, which bounds this allocation by the frame
            // length.
            int n = r.count();
            Object array = Array.newInstance(c.getComponentType(), n);
            for (int i = 0; i < n; i++) Array.set(array, i, read(r, c.getComponentType(), depth + 1));
            return array;
        }
        if (Collection.class.isAssignableFrom(c)) {
            int n = r.count();
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(read(r, element(type), depth + 1));
            // Decoded collections are immutable copies that refuse null elements; Set.copyOf keeps
            // one of any duplicate elements, so a set may decode smaller than its count.
            return Set.class.isAssignableFrom(c) ? Set.copyOf(list) : List.copyOf(list);
        }
        if (c.isRecord()) {
            Shape s = SHAPES.get(c);
            Object[] args = new Object[s.types.length];
            for (int i = 0; i < args.length; i++) {
                // For a primitive, the short-circuit skips reading a presence byte, which matches
                // write.
                boolean present = s.types[i] instanceof Class<?> k && k.isPrimitive() || r.bool();
                args[i] = present ? read(r, s.types[i], depth + 1) : null;
            }
            try {
                return s.make.newInstance(args);
            } catch (InvocationTargetException e) {
                // A check that fails in a record's constructor marks the frame malformed and
                // passes on its message; any other failure is reported as an internal error.
                if (e.getCause() instanceof RuntimeException bad) {
                    throw WireReader.malformed("Bad " + c.getSimpleName() + ": " + bad.getMessage());
                }
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (c.isSealed()) {
            Class<?>[] subs = SUBTYPES.get(c);
            // Reads the variant index as write wrote it, then that subtype one level deeper.
            int i = r.varint();
            if (i >= subs.length) throw WireReader.malformed("No " + c.getSimpleName() + " variant " + i);
            return read(r, subs[i], depth + 1);
        }
        // A type with no wire form is a declaration error, so it is reported unchecked rather than
        // as a malformed frame.
        throw new IllegalArgumentException("No wire form for " + c.getName());
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class<?> c) return c;
        if (type instanceof ParameterizedType p) return (Class<?>) p.getRawType();
        // A wildcard maps to its first upper bound and a type variable to its first bound, so ?
        // extends Dab reads as Dab.
        if (type instanceof WildcardType wild) return raw(wild.getUpperBounds()[0]);
        if (type instanceof TypeVariable<?> var) return raw(var.getBounds()[0]);
        throw new IllegalArgumentException("No wire form for " + type);
    }

    private static Type element(Type type) {
        // The first type argument: List<Dab> gives Dab.
        if (type instanceof ParameterizedType p) return p.getActualTypeArguments()[0];
        throw new IllegalArgumentException("Raw " + type + " has no element type");
    }
}
