// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    /** Every state of every block, its index the global state id. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32,
            UPDATE_MOVE_BY_PISTON = 64, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;

    static {
        Blocks.bootstrap();
    }

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    Item item;

    public Block(Property<?>... properties) {
        properties = properties.clone();
        java.util.Arrays.sort(properties, java.util.Comparator.comparing(Property::getName));
        List<BlockState> states = new ArrayList<>();
        combine(properties, 0, new int[properties.length], states);
        stateDefinition = new StateDefinition<>(this, List.of(properties), List.copyOf(states));
        // false, bottom, lower half and a vertical axis where a property has them, else its first value
        int[] preferred = new int[properties.length];
        for (int i = 0; i < properties.length; i++) {
            List<?> values = properties[i].getPossibleValues();
            for (Object v : List.of(false, Direction.Axis.Y, "bottom", "lower")) {
                for (int j = 0; j < values.size(); j++) if (values.get(j).equals(v) || values.get(j).toString().equals(v)) preferred[i] = j;
            }
        }
        int index = 0;
        for (int i = 0; i < properties.length; i++) index = index * properties[i].getPossibleValues().size() + preferred[i];
        defaultState = states.get(index);
    }

    private void combine(Property<?>[] props, int at, int[] values, List<BlockState> out) {
        if (at == props.length) {
            out.add(new BlockState(this, out.size(), values.clone()));
            return;
        }
        for (int i = 0; i < props[at].getPossibleValues().size(); i++) {
            values[at] = i;
            combine(props, at + 1, values, out);
        }
    }

    public static int getId(BlockState state) {
        int id = state == null ? -1 : BLOCK_STATE_REGISTRY.getId(state);
        return id < 0 ? 0 : id;
    }
    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public final BlockState defaultBlockState() { return defaultState; }
    public Item asItem() { return item != null ? item : Item.AIR; }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /**
     * The server's base Block returns only its default state; this stub also sets any horizontal
     * facing opposite the placer's look, the axis from the clicked face and waterlogging from
     * water at the clicked position.
     */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) state = state.setValue(BlockStateProperties.AXIS, context.getClickedFace().getAxis());
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
        }
        return state;
    }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    /** The stand-in's support rule: a block with a horizontal facing hangs from the cell behind it, any other stands on the cell below, and air or a liquid holds neither. */
    protected static boolean supported(BlockState state, LevelReader level, BlockPos pos) {
        return holds(level.getBlockState(state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()) : pos.below()));
    }
    protected static boolean holds(BlockState support) { return !support.isAir() && !(support.getBlock() instanceof LiquidBlock); }
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }
    /** The stand-in turns a horizontal facing and a 16-step rotation, as the vanilla blocks with them do. */
    public BlockState rotate(BlockState state, Rotation rotation) { return turn(state, rotation.ordinal(), -1); }
    /**
     * The server's base Block returns the state unchanged; here FRONT_BACK passes 4, so facing
     * index i becomes (4 - i) mod 4, swapping east and west, and rotation r becomes (16 - r) mod
     * 16, while LEFT_RIGHT passes 6, giving (6 - i) mod 4, which swaps north and south, and (8 -
     * r) mod 16.
     */
    public BlockState mirror(BlockState state, Mirror mirror) { return mirror == Mirror.NONE ? state : turn(state, 0, mirror == Mirror.FRONT_BACK ? 4 : 6); }
    private static BlockState turn(BlockState state, int quarters, int mirror) {
        List<String> facings = List.of("north", "east", "south", "west");
        for (Property<?> p : state.getProperties()) {
            // A quarter turn swaps a log's x and z axis; a mirror leaves it.
            if (p.getName().equals("axis") && mirror < 0 && quarters % 2 == 1) {
                String axis = state.getValues().get(p).toString();
                if (!axis.equals("y")) state = set(state, p, axis.equals("x") ? "z" : "x");
                continue;
            }
            String v = p.getName().equals("facing") || p.getName().equals("rotation") ? state.getValues().get(p).toString() : null;
            if (v == null || p.getName().equals("facing") && !facings.contains(v)) continue;
            int n = p.getName().equals("facing") ? 4 : 16, i = n == 4 ? facings.indexOf(v) : Integer.parseInt(v);
            i = mirror < 0 ? (i + quarters * n / 4) % n : Math.floorMod((n == 4 ? mirror : mirror == 4 ? 16 : 8) - i, n);
            state = set(state, p, n == 4 ? facings.get(i) : String.valueOf(i));
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) { return state.setValue(p, p.getValue(value).orElseThrow()); }
    /**
     * The server's base Block gives the empty fluid; this stub gives water for any waterlogged
     * state.
     */
    public FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }
}
