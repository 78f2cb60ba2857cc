/*
 * A stub world and state registry for brush and edit tests, both answered by one object. A sparse
 * map of set cells sits over flat terrain, and get reads the map before falling back to that
 * terrain. top scans a column downward from a fixed height. States are small indexes into parallel
 * tables. Transform hooks return the state unchanged, and property edits report -1.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.transform.CubeTurn;
import dev.mivovex.core.transform.Mirror;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;
import java.util.Map;

/** A flat test world of seven states: stone under a grass surface at {@code ground}, air above. */
public final class FakeWorld implements WorldReader, StateSpace {
    /**
     * Each state id indexes both IDS and FLAGS, so the three must keep the same order. A new state
     * is appended to all three.
     */
    public static final int AIR = 0, STONE = 1, GRASS = 2, WATER = 3, SAND = 4, PLANT = 5, DIRT = 6;
    private static final List<String> IDS = List.of("air", "stone", "grass_block", "water", "sand", "short_grass", "dirt");
    private static final int G = StateFlags.GROUND;
    private static final int[] FLAGS = {StateFlags.AIR, G, G, StateFlags.LIQUID | StateFlags.HOLDS_FLUID, G,
            StateFlags.PLANT | StateFlags.REPLACEABLE, G};

    /**
     * Keys are packed by TerrainKernel.cell. A value of -1 means the cell was never set.
     */
    private final Long2IntOpenHashMap cells = new Long2IntOpenHashMap();
    private final int ground;

    public FakeWorld(int ground) {
        this.ground = ground;
        // Without this, a missing key would return 0, which is AIR, and every unset cell would
        // read as air instead of terrain.
        cells.defaultReturnValue(-1);
    }

    public void set(int x, int y, int z, int state) {
        cells.put(TerrainKernel.cell(x, y, z), state);
    }

    /** The highest non-air cell of a column. */
    public int top(int x, int z) {
        // The scan starts at 200, matching heightHint, so a block set above 200 is not seen.
        int y = 200;
        while (get(x, y, z) == AIR) y--;
        return y;
    }

    @Override public int get(int x, int y, int z) {
        int s = cells.get(TerrainKernel.cell(x, y, z));
        // Setting -1 falls back to the terrain again. With ground 64, y 63 reads STONE, 64 reads
        // GRASS and 65 reads AIR.
        return s >= 0 ? s : y < ground ? STONE : y == ground ? GRASS : AIR;
    }
    @Override public StateSpace states() { return this; }
    @Override public int bottomY() { return -64; }
    @Override public int topYExclusive() { return 320; }
    @Override public boolean isLoaded(int chunkX, int chunkZ) { return true; }
    @Override public int heightHint(int x, int z) { return 200; }

    @Override public int size() { return IDS.size(); }
    @Override public int flags(int state) { return FLAGS[state]; }
    @Override public int air() { return AIR; }
    @Override public int fluidSource(int state) { return state == WATER ? WATER : -1; }
    @Override public boolean inTag(int state, NamespacedId tag) {
        // Only the dirt tag holds states here, namely grass and dirt. Any other tag holds none.
        return tag.value().equals("minecraft:dirt") && (state == GRASS || state == DIRT);
    }
    @Override public int withProperty(int state, String property, String value) { return -1; }
    @Override public Map<String, String> describe(int state) { return Map.of(); }
    @Override public NamespacedId blockId(int state) { return new NamespacedId("minecraft:" + IDS.get(state)); }
    /**
     * The namespace is stripped before lookup, so "minecraft:stone" and "stone" both give 1.
     * Unknown text gives -1 from indexOf.
     */
    @Override public int parse(String stateText) { return IDS.indexOf(stateText.replace("minecraft:", "")); }
    @Override public int rotate(int state, int quarterTurnsCw) { return state; }
    @Override public int mirror(int state, Mirror mirror) { return state; }
    @Override public int flip(int state) { return state; }
    @Override public int flipKind(int state) { return 0; }
    @Override public int tipKind(int state, CubeTurn.Tip tip) { return 0; }
    @Override public int tip(int state, CubeTurn.Tip tip) { return state; }
}
