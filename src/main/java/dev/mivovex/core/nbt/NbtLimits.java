/*
 * Holds the two limits NbtIo's reader enforces. Zero is allowed, and a maxBytes of 0 rejects every
 * input, since the root tag alone costs bytes plus TAG_COST. BLOCK_ENTITY's 2L << 20 is 2,097,152
 * bytes.
 */
package dev.mivovex.core.nbt;

/**
 * What {@link NbtIo#fromBytes} accepts: at most {@code maxBytes} accounted bytes (the bytes read
 * plus {@link NbtIo#TAG_COST} per tag) and tags nested at most {@code maxDepth} deep.
 */
public record NbtLimits(long maxBytes, int maxDepth) {

    /** Block-entity and entity data: the server's own network cap of 2 MiB and depth 512. */
    public static final NbtLimits BLOCK_ENTITY = new NbtLimits(2L << 20, 512);

    public NbtLimits {
        if (maxBytes < 0 || maxDepth < 0) throw new IllegalArgumentException("Negative limit");
    }
}
