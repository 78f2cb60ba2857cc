/*
 * Wraps a 32-byte SHA-256 digest with value semantics. of() hashes data through MessageDigest, and
 * the constructor checks the length and copies the bytes. Equality, hashing and lowercase hex text
 * all read the private array.
 */
package dev.mivovex.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A SHA-256 digest (32 bytes), compared by content.
 */
public final class Sha256 {

    public static final int BYTES = 32;

    private final byte[] bytes;

    public Sha256(byte[] bytes) {
        if (bytes.length != BYTES) {
            throw new IllegalArgumentException("SHA-256 needs " + BYTES + " bytes, got " + bytes.length);
        }
        // The array is cloned on the way in and bytes() clones it on the way out, so no caller can
        // change a digest after it is built or used as a map key.
        this.bytes = bytes.clone();
    }

    /** The digest of {@code data}. */
    public static Sha256 of(byte[] data) {
        try {
            return new Sha256(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the 32 digest bytes. */
    public byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha256 s && Arrays.equals(bytes, s.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(bytes);
    }
}
