package dev.mivovex.core.buffer;

/**
 * Persistent data captured from block-entity-backed blocks.
 */
public interface BlockEntityData {

    String typeId();

    byte[] nbtBytes();

    int estimatedBytes();

    /**
     * Content comparison, since an interface cannot supply a default equals.
     */
    boolean sameContent(BlockEntityData other);
}
