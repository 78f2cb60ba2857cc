/*
 * Indexes every block state of the global state registry by its id and precomputes, per handle, a
 * flag word, the fluid source it would leave, its block id and the results of three quarter turns
 * and two mirrors. The private constructor fills the per-handle arrays. Then build fills the turn
 * rows, which need describe and withProperty and therefore a finished space, and last derives the
 * vertical flip and tip tables from it. Afterwards the tables are only read, and every array
 * lookup checks its handle's range first.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.state.StateTips;
import dev.mivovex.core.state.VerticalFlip;
import dev.mivovex.core.transform.CubeTurn;
import dev.mivovex.core.transform.Mirror;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * The server's block states as a {@link StateSpace}: handles are the vanilla global state ids of
 * {@link Block#BLOCK_STATE_REGISTRY}, with flags, fluids and the turn, mirror, flip and tip tables
 * computed once.
 */
public final class McStateSpace implements StateSpace {

    /** Horizontal facings clockwise from north. */
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");
    /**
     * Indexed by t = 0..2 in turnOf, so row q - 1 of turns holds q clockwise quarter turns.
     */
    private static final Rotation[] ROTATIONS = {Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    private final BlockState[] states;
    private final int[] flags;
    private final int[] fluidSources;
    private final NamespacedId[] blockIds;
    /** Per quarter turn 1..3, then mirror X and Z: the turned handle. */
    private final int[][] turns = new int[5][];
    /**
     * Consulted in turnOf only for blocks outside the vanilla namespace, and passed on to the tip
     * table.
     */
    private final boolean moddedFacingFallback;
    private final int air;
    /**
     * Set only by build, the sole way to obtain an instance, so flip and flipKind never see it
     * unset.
     */
    private VerticalFlip flips;
    private StateTips tips = StateTips.NONE;

    private McStateSpace(boolean moddedFacingFallback) {
        this.moddedFacingFallback = moddedFacingFallback;
        int size = Block.BLOCK_STATE_REGISTRY.size();
        states = new BlockState[size];
        flags = new int[size];
        fluidSources = new int[size];
        blockIds = new NamespacedId[size];
        Map<Block, NamespacedId> ids = new java.util.IdentityHashMap<>();
        for (int h = 0; h < size; h++) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(h);
            states[h] = state;
            // The identity map makes all states of one block share a single NamespacedId built
            // from its registry key.
            blockIds[h] = ids.computeIfAbsent(state.getBlock(), b -> new NamespacedId(BuiltInRegistries.BLOCK.getKey(b).toString()));
            flags[h] = flagsOf(state);
            FluidState fluid = state.getFluidState();
            // -1 when the state holds no fluid or a non-flowing one; otherwise the id of the block
            // state that the fluid's source becomes, so a waterlogged stair maps to the water
            // source block.
            fluidSources[h] = fluid.isEmpty() || !(fluid.getType() instanceof FlowingFluid flowing) ? -1
                    : Block.getId(flowing.getSource().defaultFluidState().createLegacyBlock());
        }
        // Air is the fallback state for handles outside the array.
        air = Block.getId(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /** Builds the tables from the block registry; {@code moddedFacingFallback} turns unknown blocks by their facing. */
    public static McStateSpace build(boolean moddedFacingFallback) {
        McStateSpace space = new McStateSpace(moddedFacingFallback);
        int size = space.size();
        // Rows 0..2 are quarter turns and rows 3..4 the X and Z mirrors; they are filled after the
        // constructor because turnOf reads properties through the finished arrays.
        for (int t = 0; t < 5; t++) {
            int[] row = space.turns[t] = new int[size];
            for (int h = 0; h < size; h++) row[h] = space.turnOf(h, t);
        }
        VerticalFlip.Hints hints = new VerticalFlip.Hints() {
            @Override public boolean upright(int h) { return StateFlags.has(space.flags[h], StateFlags.PLANT); }

            // Any state with a snowy property is reported as lopsided to the flip and tip
            // builders.
            @Override public boolean lopsided(int h) { return space.describe(h).containsKey("snowy"); }
        };
        // Flips and tips are built last, from a space whose turn tables are complete, and the tips
        // receive the same modded fallback switch.
        space.flips = VerticalFlip.build(space, hints);
        space.tips = StateTips.build(space, hints).moddedEnabled(moddedFacingFallback);
        return space;
    }

    private static int flagsOf(BlockState state) {
        int f = 0;
        if (state.isAir()) f |= StateFlags.AIR;
        if (state.getBlock() instanceof LiquidBlock) f |= StateFlags.LIQUID;
        if (state.hasBlockEntity()) f |= StateFlags.BLOCK_ENTITY;
        // Sculk-replaceable blocks are what counts as ground.
        if (state.is(BlockTags.SCULK_REPLACEABLE)) f |= StateFlags.GROUND;
        if (state.is(BlockTags.REPLACEABLE)) f |= StateFlags.REPLACEABLE;
        // A plant is anything trees may replace, or a flower, sapling or crop, but never leaves or
        // a liquid block, even when those carry one of the tags.
        if ((state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS)) && !state.is(BlockTags.LEAVES) && !(state.getBlock() instanceof LiquidBlock)) {
            f |= StateFlags.PLANT;
        }
        // Only a property literally named half counts, and only its values lower and upper; a
        // stair's top or bottom half sets neither flag.
        Property<?> half = state.getBlock().getStateDefinition().getProperty("half");
        String v = half == null ? "" : value(state, half);
        if (v.equals("lower")) f |= StateFlags.LOWER_HALF;
        else if (v.equals("upper")) f |= StateFlags.UPPER_HALF;
        if (!state.getFluidState().isEmpty()) f |= StateFlags.HOLDS_FLUID;
        // Air, liquid, replaceable and plant states are all marked as not covering.
        if ((f & (StateFlags.AIR | StateFlags.LIQUID | StateFlags.REPLACEABLE | StateFlags.PLANT)) != 0) f |= StateFlags.NOT_COVERING;
        return f;
    }

    /** The turn {@code t} of a state: quarter turns 1..3 at 0..2, mirror X at 3 and Z at 4. */
    private int turnOf(int h, int t) {
        BlockState state = states[h];
        BlockState turned;
        try {
            turned = t < 3 ? state.rotate(ROTATIONS[t])
                    : state.mirror(t == 3 ? net.minecraft.world.level.block.Mirror.FRONT_BACK : net.minecraft.world.level.block.Mirror.LEFT_RIGHT);
        } catch (RuntimeException thirdParty) {
            // A block whose rotate or mirror throws is left unchanged by that transform.
            return h;
        }
        int out = Block.getId(turned);
        // When the game leaves a non-vanilla state unchanged, the fallback moves its horizontal
        // facing property by hand, if it has one.
        if (out == h && moddedFacingFallback && !blockIds[h].value().startsWith(StateTips.VANILLA_NAMESPACE + ":")) {
            String facing = describe(h).get("facing");
            int i = facing == null ? -1 : HORIZONTAL.indexOf(facing);
            if (i >= 0) {
                // With facings indexed clockwise from north, a turn of t + 1 quarters adds t + 1.
                // Mirror X maps i to (4 - i) % 4, swapping east and west, and mirror Z maps i to
                // (6 - i) % 4, swapping north and south. Example: east (1) turned once gives (1 +
                // 0 + 1) % 4 = 2, south.
                int to = t < 3 ? (i + t + 1) % 4 : t == 3 ? (4 - i) % 4 : (6 - i) % 4;
                int w = withProperty(h, "facing", HORIZONTAL.get(to));
                // If the block rejects the new facing value, the unchanged handle stays.
                if (w >= 0) out = w;
            }
        }
        return out;
    }

    /** The block state of a handle; air for handles outside the space. */
    public BlockState state(int h) {
        return h >= 0 && h < states.length ? states[h] : states[air];
    }

    @Override public int size() { return states.length; }

    /**
     * Out-of-range handles have no flags.
     */
    @Override public int flags(int state) { return state >= 0 && state < flags.length ? flags[state] : 0; }

    @Override public int air() { return air; }

    @Override public int fluidSource(int state) { return state >= 0 && state < fluidSources.length ? fluidSources[state] : -1; }

    @Override public boolean inTag(int state, NamespacedId tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.value());
        // A tag text that is not a valid resource location is in no tag.
        return id != null && state(state).is(TagKey.create(Registries.BLOCK, id));
    }

    @Override public int withProperty(int state, String property, String value) {
        BlockState s = state(state);
        Property<?> p = s.getBlock().getStateDefinition().getProperty(property);
        // -1 when the block has no such property or the value text does not parse for it.
        return p == null ? -1 : with(s, p, value);
    }

    private static <T extends Comparable<T>> int with(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isEmpty() ? -1 : Block.getId(s.setValue(p, v.get()));
    }

    @Override public Map<String, String> describe(int state) {
        Map<String, String> out = new LinkedHashMap<>();
        // Keys keep the block's property order, and values use the property's own names, such as
        // facing=north.
        for (Property<?> p : state(state).getProperties()) out.put(p.getName(), value(state(state), p));
        return out;
    }

    private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) {
        return p.getName(s.getValue(p));
    }

    /**
     * Out-of-range handles fall back to air's id.
     */
    @Override public NamespacedId blockId(int state) { return blockIds[state >= 0 && state < blockIds.length ? state : air]; }

    @Override public int parse(String stateText) {
        String text = stateText.trim();
        int open = text.indexOf('[');
        // An opening bracket without a closing one at the very end is rejected.
        if (open >= 0 && !text.endsWith("]")) return -1;
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return -1;
        int h = Block.getId(block.defaultBlockState());
        // Without brackets, or with empty ones as in oak_stairs[], the block's default state is
        // returned.
        if (open < 0 || open == text.length() - 2) return h;
        // Pairs are applied one by one onto the default state, so oak_stairs[facing=east,half=top]
        // sets facing, then half. A pair without '=', an unknown property or an invalid value
        // makes the whole text -1.
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) return -1;
            h = withProperty(h, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            if (h < 0) return -1;
        }
        return h;
    }

    @Override public int rotate(int state, int quarterTurnsCw) {
        // floorMod folds negative and large turns into 0..3, so -1 becomes 3 and reads row 2, one
        // counter-clockwise quarter.
        int q = Math.floorMod(quarterTurnsCw, 4);
        return q == 0 || state < 0 || state >= states.length ? state : turns[q - 1][state];
    }

    @Override public int mirror(int state, Mirror mirror) {
        // Mirror X reads row 3 (the game's front-back mirror) and Z reads row 4 (left-right);
        // out-of-range handles pass through unchanged.
        return mirror == Mirror.NONE || state < 0 || state >= states.length ? state : turns[mirror == Mirror.X ? 3 : 4][state];
    }

    @Override public int flip(int state) { return flips.flip(state); }

    @Override public int flipKind(int state) { return flips.kind(state); }

    @Override public int tipKind(int state, CubeTurn.Tip tip) { return tips.kind(state, tip); }

    @Override public int tip(int state, CubeTurn.Tip tip) { return tips.tip(state, tip); }
}
