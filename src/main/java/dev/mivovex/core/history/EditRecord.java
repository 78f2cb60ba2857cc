package dev.mivovex.core.history;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;

import java.util.List;
import java.util.Objects;

/**
 * The reversible description of one commit: the affected blocks as they were,
 * the affected blocks as they then are, and the entity and biome deltas.
 * <p>
 * Block buffers are shared with the producer, not copied.
 */
public record EditRecord(BlockBuffer before, BlockBuffer after, List<EntityChange> entities, List<BiomeChange> biomes) {

    public EditRecord {
        Objects.requireNonNull(before);
        Objects.requireNonNull(after);
        // Immutable copy; List.copyOf throws on a null list or a null element.
        entities = List.copyOf(entities);
        // Normalises to the columnar buffer, rejecting duplicate quarts, so biomeChanges can cast.
        biomes = BiomeChanges.of(biomes);
    }

    /** A record with no biome change. */
    public EditRecord(BlockBuffer before, BlockBuffer after, List<EntityChange> entities) {
        this(before, after, entities, BiomeChanges.EMPTY);
    }

    /** A record with no entity or biome change. */
    public EditRecord(BlockBuffer before, BlockBuffer after) {
        this(before, after, List.of());
    }

    /** The biome deltas as their columnar buffer. */
    public BiomeChanges biomeChanges() {
        // Always succeeds because the compact constructor stores a BiomeChanges.
        return (BiomeChanges) biomes;
    }

    /** @return whether nothing at all changed. */
    public boolean isEmpty() {
        return before.isEmpty() && entities.isEmpty() && biomes.isEmpty();
    }

    /** The cell box covering the block edits, every entity start or end position, and every changed quart. */
    public Box bounds() {
        Box box = before.bounds();
        for (EntityChange change : entities) {
            if (change.before() != null) {
                box = include(box, change.before());
            }
            if (change.after() != null) {
                box = include(box, change.after());
            }
        }
        // Each changed quart covers a 4x4x4 block cube.
        BiomeChanges quarts = biomeChanges();
        for (int i = 0; i < quarts.size(); i++) {
            int x = quarts.qx(i) << 2;
            int y = quarts.qy(i) << 2;
            int z = quarts.qz(i) << 2;
            box = include(box, new BlockPos(x, y, z));
            // The quart's far corner is 3 blocks on: quart 2 covers blocks 8..11.
            box = include(box, new BlockPos(x + 3, y + 3, z + 3));
        }
        return box;
    }

    private static Box include(Box box, EntityState state) {
        // Floor rather than truncation: x -0.5 lies in cell -1, not 0.
        return include(box, new BlockPos(floor(state.x()), floor(state.y()), floor(state.z())));
    }

    private static Box include(Box box, BlockPos cell) {
        // A null box means nothing included yet, and the first cell becomes a single-cell box.
        if (box == null) {
            return new Box(cell, cell);
        }
        return new Box(
                new BlockPos(Math.min(box.min().x(), cell.x()), Math.min(box.min().y(), cell.y()), Math.min(box.min().z(), cell.z())),
                new BlockPos(Math.max(box.max().x(), cell.x()), Math.max(box.max().y(), cell.y()), Math.max(box.max().z(), cell.z())));
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }

    /** The record's approximate heap cost in bytes. */
    public long estimatedBytes() {
        // 32 bytes for the record itself; entity and biome costs are added below.
        long bytes = 32 + before.estimatedBytes() + after.estimatedBytes();
        for (EntityChange change : entities) {
            bytes += change.estimatedBytes();
        }
        bytes += biomeChanges().estimatedBytes();
        return bytes;
    }
}
