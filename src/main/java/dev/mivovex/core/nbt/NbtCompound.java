/*
 * Stores tag entries in a LinkedHashMap, so keys(), toString and NbtIo.toBytes all follow
 * insertion order. put runs every value through NbtIo.type before storing it, which keeps stored
 * values to the forms NbtIo's writer can encode. copy, equals and hashCode recurse through nested
 * compounds and lists and treat arrays by content. As a result, a copy equals its source and
 * shares no array, list or compound with it.
 */
package dev.mivovex.core.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A compound tag, independent of any server. Values are the Java forms of the tag types:
 * {@code Byte}, {@code Short}, {@code Integer}, {@code Long}, {@code Float}, {@code Double},
 * {@code byte[]}, {@code String}, a {@code List} of one of these forms, {@code NbtCompound},
 * {@code int[]} and {@code long[]}. Equality compares content, arrays included.
 */
public final class NbtCompound {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The keys in insertion order; removing through the view removes the entry. */
    public Set<String> keys() {
        // The returned set is live, so later puts and removes show up in it.
        return entries.keySet();
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** The value under a key, or null. */
    public Object get(String key) {
        return entries.get(key);
    }

    /** The compound under a key, or null when absent or of another type. */
    public NbtCompound getCompound(String key) {
        // A missing key yields null, which is no instance of NbtCompound, so absence and a wrong
        // type both give null.
        return entries.get(key) instanceof NbtCompound c ? c : null;
    }

    /** The list under a key, or null when absent or of another type. */
    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        // Returns the stored list itself, so changes made to it change the compound.
        return entries.get(key) instanceof List<?> l ? (List<Object>) l : null;
    }

    /** The string under a key, or null when absent or of another type. */
    public String getString(String key) {
        return entries.get(key) instanceof String s ? s : null;
    }

    /**
     * Stores a value (lists are stored as a mutable copy).
     *
     * @throws IllegalArgumentException when the value has no tag type, or a list mixes types
     */
    public NbtCompound put(String key, Object value) {
        Objects.requireNonNull(key);
        // Called only for its exception: it rejects null, unknown types and lists that mix element
        // types.
        NbtIo.type(value);
        // The list copy is shallow: a later change to the caller's list does not reach the
        // compound, but the elements are shared.
        entries.put(key, value instanceof List<?> l ? new ArrayList<Object>(l) : value);
        return this;
    }

    /** Removes a key, returning its value or null. */
    public Object remove(String key) {
        return entries.remove(key);
    }

    /** A deep copy. */
    public NbtCompound copy() {
        NbtCompound copy = new NbtCompound();
        // Each value goes through copyOf, so nested structures are duplicated rather than shared.
        entries.forEach((k, v) -> copy.entries.put(k, copyOf(v)));
        return copy;
    }

    private static Object copyOf(Object v) {
        if (v instanceof NbtCompound c) return c.copy();
        if (v instanceof byte[] a) return a.clone();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        if (v instanceof List<?> l) {
            List<Object> copy = new ArrayList<>(l.size());
            for (Object e : l) copy.add(copyOf(e));
            return copy;
        }
        // Boxed numbers and strings are immutable and are returned as they are.
        return v;
    }

    @Override
    public boolean equals(Object o) {
        // Insertion order is ignored, so two compounds holding the same entries in different
        // orders are equal.
        return o instanceof NbtCompound other && same(entries, other.entries);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            if (x.size() != y.size()) return false;
            for (Map.Entry<?, ?> e : x.entrySet()) {
                // The containsKey check tells an absent key apart before comparing values.
                if (!y.containsKey(e.getKey()) || !same(e.getValue(), y.get(e.getKey()))) return false;
            }
            return true;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        // deepEquals compares arrays by content and other values by equals. For Float and Double
        // this counts NaN equal to NaN and 0.0 unequal to -0.0.
        return Objects.deepEquals(a, b);
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Summing each key's hash XOR its value's hash ignores order, matching equals.
        for (Map.Entry<String, Object> e : entries.entrySet()) h += e.getKey().hashCode() ^ hash(e.getValue());
        return h;
    }

    private static int hash(Object v) {
        if (v instanceof List<?> l) {
            int h = 1;
            // Uses List.hashCode's formula but applies hash() to each element, so arrays inside
            // lists hash by content.
            for (Object e : l) h = 31 * h + hash(e);
            return h;
        }
        // Wrapping the value in a one-element array lets deepHashCode hash arrays by content and
        // defer to hashCode for anything else. Two equal int[] therefore hash alike.
        return Arrays.deepHashCode(new Object[] {v});
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        entries.forEach((k, v) -> {
            // The builder is longer than "{" only after the first entry, so a comma precedes every
            // entry but the first.
            if (out.length() > 1) out.append(',');
            out.append(k).append(':').append(text(v));
        });
        return out.append('}').toString();
    }

    private static String text(Object v) {
        if (v instanceof byte[] a) return Arrays.toString(a);
        if (v instanceof int[] a) return Arrays.toString(a);
        if (v instanceof long[] a) return Arrays.toString(a);
        // Strings are quoted without escaping.
        if (v instanceof String s) return '"' + s + '"';
        if (v instanceof List<?> l) {
            List<String> parts = new ArrayList<>(l.size());
            for (Object e : l) parts.add(text(e));
            return parts.toString();
        }
        return String.valueOf(v);
    }
}
