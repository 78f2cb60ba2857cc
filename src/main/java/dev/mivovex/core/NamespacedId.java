/*
 * The compact constructor validates namespace:path ids and rejects null, a first colon that is
 * missing, leading or trailing, and any character outside the allowed set.
 */
package dev.mivovex.core;

/**
 * A checked {@code namespace:path} resource id. The namespace may use {@code a-z 0-9 _ - .}, the path
 * also {@code /}; both must be non-empty, so {@link #value()} always holds a colon.
 */
public record NamespacedId(String value) {

    public NamespacedId {
        if (value == null) {
            throw new IllegalArgumentException("Null id");
        }
        int colon = value.indexOf(':');
        // The first colon splits namespace from path: at index 0 it leaves an empty namespace, at
        // the last index an empty path, so both ":b" and "a:" fail.
        if (colon <= 0 || colon == value.length() - 1) {
            throw new IllegalArgumentException("Not a namespaced id: " + value);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.'
                    || c == '/' && i > colon || i == colon;
            if (!ok) {
                throw new IllegalArgumentException("Bad character in id: " + value);
            }
        }
    }

}
