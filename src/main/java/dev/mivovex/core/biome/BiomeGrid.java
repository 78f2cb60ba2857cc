package dev.mivovex.core.biome;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.NamespacedId;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Biomes over a grid of 4-block *quarts*, shifted by a per-axis phase. A quart may hold no biome. Built once through a
 * {@link Builder}; the cells are immutable afterwards.
 */
public final class BiomeGrid {

    /**
     * Index 0xFFFF is reserved for absent quarts, so ids take at most 0..0xFFFE and every index
     * fits a char.
     */
    private static final char ABSENT = Character.MAX_VALUE;

    /** Prefix written before the hashed fields. */
    private static final byte[] HASH_MAGIC = "biomes\0".getBytes(StandardCharsets.US_ASCII);

    /** Most distinct ids a grid can hold; the next index, {@code 0xFFFF}, marks an absent quart. */
    public static final int MAX_IDS = 0xFFFF;

    private final int phaseX;

    private final int phaseY;

    private final int phaseZ;

    private final int sizeX;

    private final int sizeY;

    private final int sizeZ;
    private final String[] ids;

    /** One index per quart, x fastest, then z, then y. {@code 0xFFFF} means the quart is absent. */
    private final char[] cells;

    private BiomeGrid(int phaseX, int phaseY, int phaseZ, int sizeX, int sizeY, int sizeZ, String[] ids, char[] cells) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
        this.phaseZ = phaseZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.ids = ids;
        this.cells = cells;
    }

    /**
     * The quarts a span of {@code size} blocks straddles when it starts {@code phase} blocks into its first quart.
     */
    public static int quarts(int phase, int size) {
        // Counts the quarts from the one holding the first block to the one holding the last.
        // Example: phase 3, size 2 covers offsets 3 and 4, so ((3+2-1)>>2)+1 = 2 quarts; phase 0,
        // size 4 gives 1.
        return ((phase + size - 1) >> 2) + 1;
    }

    public static Builder builder(BlockPos phase, BlockPos size) {
        return new Builder(phase, size);
    }

    /** The phase the grid's quart 0 spans from, each axis 0..3. */
    public BlockPos phase() {
        return new BlockPos(phaseX, phaseY, phaseZ);
    }

    public BlockPos quartSize() {
        return new BlockPos(sizeX, sizeY, sizeZ);
    }

    /**
     * True when the grid's quart size matches a box of that {@code size} at this grid's phase.
     */
    public boolean fits(BlockPos size) {
        return sizeX == quarts(phaseX, size.x()) && sizeY == quarts(phaseY, size.y()) && sizeZ == quarts(phaseZ, size.z());
    }

    /**
     * The biome of the quart holding the grid-local block position {@code (x, y, z)}, or null when there is none.
     */
    public String biomeAt(int x, int y, int z) {
        // Adding the phase turns a block offset into an offset from quart 0's start. The
        // arithmetic shift floors, so a negative position lands on a negative quart and reads
        // null.
        return quart((x + phaseX) >> 2, (y + phaseY) >> 2, (z + phaseZ) >> 2);
    }

    /** The quart at the given grid-local quart coordinates, or null when nothing was recorded there or it is outside the grid. */
    public String quart(int qx, int qy, int qz) {
        if (qx < 0 || qy < 0 || qz < 0 || qx >= sizeX || qy >= sizeY || qz >= sizeZ) {
            return null;
        }
        char c = cells[index(qx, qy, qz)];
        return c == ABSENT ? null : ids[c];
    }

    /** Quarts that recorded a biome. */
    public long presentCount() {
        long n = 0;
        for (char c : cells) {
            if (c != ABSENT) {
                n++;
            }
        }
        return n;
    }

    /** Distinct biome ids, in first-seen order. */
    public List<String> ids() {
        return List.of(ids);
    }

    /** Rough retained size in bytes. */
    public long estimatedBytes() {
        // The constants are fixed allowances, not measured sizes; chars and string characters
        // count two bytes each.
        long bytes = 64 + 2L * cells.length;
        for (String id : ids) {
            bytes += 40 + 2L * id.length();
        }
        return bytes;
    }

    /** Writes the grid's whole content, for hashing. */
    public void hashInto(DataOutputStream out) throws IOException {
        // The field order and encoding define the hash; changing either changes every hash.
        out.write(HASH_MAGIC);
        for (int v : new int[] {phaseX, phaseY, phaseZ, sizeX, sizeY, sizeZ}) {
            out.writeInt(v);
        }
        out.writeInt(ids.length);
        for (String id : ids) {
            // writeUTF prefixes each id with its length, so adjacent ids cannot run together.
            out.writeUTF(id);
        }
        for (char c : cells) {
            // An absent quart writes 0xFFFF, a value no id index reaches because build caps
            // indices at 0xFFFE.
            out.writeShort(c == ABSENT ? -1 : c);
        }
    }

    private int index(int qx, int qy, int qz) {
        // x fastest, then z, then y. Example: sizeX 3, sizeZ 2, quart (1, 1, 0) is (1*2+0)*3+1 =
        // 7. The Builder repeats this formula and must stay in step.
        return (qy * sizeZ + qz) * sizeX + qx;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BiomeGrid g
                && phaseX == g.phaseX && phaseY == g.phaseY && phaseZ == g.phaseZ
                && sizeX == g.sizeX && sizeY == g.sizeY && sizeZ == g.sizeZ
                && Arrays.equals(ids, g.ids) && Arrays.equals(cells, g.cells);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so equal grids still hash alike.
        return 31 * Arrays.hashCode(cells) + Arrays.hashCode(ids);
    }

    @Override
    public String toString() {
        return "BiomeGrid[" + sizeX + "x" + sizeY + "x" + sizeZ + " quarts, phase " + phaseX + "," + phaseY + "," + phaseZ
                + ", " + ids.length + " biomes]";
    }

    public static final class Builder {

        private final int phaseX;

        private final int phaseY;

        private final int phaseZ;

        private final int sizeX;

        private final int sizeY;

        private final int sizeZ;
        private final String[] cells;

        private Builder(BlockPos phase, BlockPos size) {
            Objects.requireNonNull(phase);
            Objects.requireNonNull(size);
            // The phase is an offset inside a quart; quarts() and the block lookups assume 0..3.
            if (phase.x() < 0 || phase.x() > 3 || phase.y() < 0 || phase.y() > 3 || phase.z() < 0 || phase.z() > 3) {
                throw new IllegalArgumentException("Quart phase " + phase);
            }
            if (size.x() < 1 || size.y() < 1 || size.z() < 1) {
                throw new IllegalArgumentException("Box size " + size);
            }
            phaseX = phase.x();
            phaseY = phase.y();
            phaseZ = phase.z();
            sizeX = quarts(phaseX, size.x());
            sizeY = quarts(phaseY, size.y());
            sizeZ = quarts(phaseZ, size.z());
            // Multiplying in long keeps a large grid from wrapping before the limit check. The cap
            // leaves headroom under Integer.MAX_VALUE, where JVMs may refuse an array.
            long n = (long) sizeX * sizeY * sizeZ;
            if (n > Integer.MAX_VALUE - 8) {
                throw new IllegalArgumentException("Biome grid of " + n + " quarts");
            }
            cells = new String[(int) n];
        }

        public BlockPos quartSize() {
            return new BlockPos(sizeX, sizeY, sizeZ);
        }

        /** Record a biome for the quart at grid-local quart coordinates. Later writes win. */
        public Builder set(int qx, int qy, int qz, String id) {
            if (qx < 0 || qy < 0 || qz < 0 || qx >= sizeX || qy >= sizeY || qz >= sizeZ) {
                throw new IllegalArgumentException("Quart outside the grid: " + qx + "," + qy + "," + qz);
            }
            if (id != null) {
                // A null id clears the quart, so a later null erases an earlier record.
                new NamespacedId(id); // validates the id
            }
            cells[(qy * sizeZ + qz) * sizeX + qx] = id;
            return this;
        }

        /** Record the biome of the quart holding the grid-local block position {@code (x, y, z)}. */
        public Builder setAt(int x, int y, int z, String id) {
            return set((x + phaseX) >> 2, (y + phaseY) >> 2, (z + phaseZ) >> 2, id);
        }

        /** True when a biome has been recorded for the quart holding the grid-local block position {@code (x, y, z)}. */
        public boolean hasAt(int x, int y, int z) {
            // Expects a position inside the box the builder was sized for.
            int qx = (x + phaseX) >> 2;
            int qy = (y + phaseY) >> 2;
            int qz = (z + phaseZ) >> 2;
            return cells[(qy * sizeZ + qz) * sizeX + qx] != null;
        }

        /** Returns {@code null} if no quart recorded anything. */
        public BiomeGrid build() {
            // Interns ids in cell order, so index 0 is the first recorded id met with x fastest.
            var index = new Object2IntOpenHashMap<String>();
            // 0 is a valid index, so a missing id must read as -1.
            index.defaultReturnValue(-1);
            var ids = new ArrayList<String>();
            var out = new char[cells.length];
            for (int i = 0; i < cells.length; i++) {
                String id = cells[i];
                if (id == null) {
                    out[i] = ABSENT;
                    continue;
                }
                int ref = index.getInt(id);
                if (ref < 0) {
                    // The check runs before adding, so ids can reach MAX_IDS and the largest index
                    // stays 0xFFFE, below ABSENT.
                    if (ids.size() == MAX_IDS) {
                        throw new IllegalArgumentException("More than " + MAX_IDS + " biomes");
                    }
                    ref = ids.size();
                    index.put(id, ref);
                    ids.add(id);
                }
                out[i] = (char) ref;
            }
            // A grid with no recorded quart becomes null, and callers take null as "no biomes".
            if (ids.isEmpty()) {
                return null;
            }
            return new BiomeGrid(phaseX, phaseY, phaseZ, sizeX, sizeY, sizeZ, ids.toArray(String[]::new), out);
        }
    }
}
