/*
 * Tests VerticalFlip, which builds a table giving, for each state of a StateSpace, the state it
 * becomes when turned upside down. Each entry also carries a StateTips kind: turned, kept, or
 * carrying properties the table does not know. The space is a dynamic proxy over two parallel
 * lists of block ids and property maps. It answers only the calls the build makes, and any other
 * call throws. The hints mark state 7 as upright and state 8 as lopsided, and the expected table
 * pairs each state index with its flip and its kind.
 */
package dev.mivovex.core.state;

import dev.mivovex.core.NamespacedId;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VerticalFlipTest {

    /**
     * IDS and PROPS are parallel lists: index h is one state, with its block id and its property
     * map.
     */
    private static final List<String> IDS = List.of("minecraft:stone", "minecraft:oak_stairs",
            "minecraft:oak_stairs", "minecraft:hopper", "minecraft:mushroom_stem", "minecraft:mushroom_stem",
            "minecraft:vine", "minecraft:torch", "minecraft:anvil", "mod:widget", "mod:widget",
            "minecraft:lantern", "minecraft:lantern", "minecraft:mushroom_stem", "minecraft:mushroom_stem");
    private static final List<Map<String, String>> PROPS = List.of(Map.of(),
            Map.of("facing", "east", "half", "bottom", "shape", "inner_left"),
            Map.of("facing", "east", "half", "top", "shape", "inner_left"),
            Map.of("facing", "down"), Map.of("up", "true", "down", "false"), Map.of("up", "false", "down", "true"),
            Map.of("up", "true"), Map.of(), Map.of("facing", "north"),
            Map.of("facing", "up", "charge", "1"), Map.of("facing", "down", "charge", "1"),
            Map.of("hanging", "true"), Map.of("hanging", "false"),
            Map.of("up", "false", "down", "false"), Map.of("up", "true", "down", "true"));

    /** A space of the states above; only what the flip table reads. */
    private static StateSpace space() {
        // The proxy supplies only size, blockId, describe and withProperty, so if the build called
        // any other method the test would fail.
        return (StateSpace) Proxy.newProxyInstance(StateSpace.class.getClassLoader(), new Class<?>[] {StateSpace.class},
                (proxy, m, a) -> switch (m.getName()) {
                    case "size" -> IDS.size();
                    case "blockId" -> new NamespacedId(IDS.get((int) a[0]));
                    case "describe" -> PROPS.get((int) a[0]);
                    // Copies state h's properties, sets one key, and searches for a state of the
                    // same block with exactly that map; -1 means none exists. For example, the
                    // hopper asking for facing up finds nothing, so it is kept.
                    case "withProperty" -> {
                        int h = (int) a[0];
                        Map<String, String> want = new HashMap<>(PROPS.get(h));
                        want.put((String) a[1], (String) a[2]);
                        int found = -1;
                        for (int i = 0; i < IDS.size(); i++) {
                            if (IDS.get(i).equals(IDS.get(h)) && PROPS.get(i).equals(want)) {
                                found = i;
                            }
                        }
                        yield found;
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    @Test
    void flipsVerticalPropertiesAndKeepsWhatCannotTurn() {
        // States 7 and 8, flagged upright and lopsided, both end up kept as themselves.
        VerticalFlip.Hints hints = new VerticalFlip.Hints() {
            @Override
            public boolean upright(int h) {
                return h == 7;
            }

            @Override
            public boolean lopsided(int h) {
                return h == 8;
            }
        };
        VerticalFlip flip = VerticalFlip.build(space(), hints);
        // Stairs 1 and 2 swap their half, stems 4 and 5 swap up and down, and lanterns 11 and 12
        // swap hanging. States 13 and 14 have up equal to down, so each maps to itself yet still
        // counts as TURNS. The widget states 9 and 10 swap facing but are marked
        // UNKNOWN_PROPERTIES.
        int[][] expected = {
                {0, StateTips.TURNS}, {2, StateTips.TURNS}, {1, StateTips.TURNS},
                {3, StateTips.KEPT}, // no hopper facing up
                {5, StateTips.TURNS}, {4, StateTips.TURNS},
                {6, StateTips.KEPT}, // a vine has no down side
                {7, StateTips.KEPT}, {8, StateTips.KEPT},
                {10, StateTips.UNKNOWN_PROPERTIES}, {9, StateTips.UNKNOWN_PROPERTIES},
                {12, StateTips.TURNS}, {11, StateTips.TURNS}, {13, StateTips.TURNS}, {14, StateTips.TURNS}};
        for (int h = 0; h < expected.length; h++) {
            assertEquals(expected[h][0], flip.flip(h), "state " + h);
            assertEquals(expected[h][1], flip.kind(h), "kind " + h);
        }
    }
}
