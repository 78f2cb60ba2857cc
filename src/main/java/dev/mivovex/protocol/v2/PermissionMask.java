/*
 * Carries the permission bits the server sends in S2C.Welcome and S2C.Permissions.
 */
package dev.mivovex.protocol.v2;

/**
 * The editor features a player may use, as raw bits; the server decides what each bit means.
 *
 * @param bits one bit per permission
 */
public record PermissionMask(int bits) {

    /** No permissions. */
    public static final PermissionMask NONE = new PermissionMask(0);

    /** Whether every bit of {@code bit} is set. */
    public boolean has(int bit) {
        // Every bit must match: bits 0b100 fail has(0b110), and has(0) is always true.
        return (bits & bit) == bit;
    }
}
