// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** One combination of a block's property values; one shared instance per combination. */
public final class BlockState {
    private final Block owner;
    private final int index;
    private final int[] values;

    public BlockState(Block owner, int index, int[] values) { this.owner = owner; this.index = index; this.values = values; }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(net.minecraft.tags.TagKey<Block> tag) { return net.minecraft.tags.BlockTags.contains(tag, owner); }
    public boolean isAir() { return owner instanceof net.minecraft.world.level.block.AirBlock; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public java.util.List<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }
    public boolean hasProperty(Property<?> p) { return slot(p) >= 0; }

    private int slot(Property<?> p) { return owner.getStateDefinition().getProperties().indexOf(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        int s = slot(p);
        if (s < 0) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getPossibleValues().get(values[s]);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        int s = slot(p), v = p.getPossibleValues().indexOf(value);
        if (s < 0 || v < 0) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        return with(s, v);
    }
    /**
     * Assumes getPossibleStates lists every combination with the last property varying fastest,
     * where Minecraft looks neighbours up in a table; e.g. with facing (4 values) then open (2),
     * index 5 is facing 2, open 1, and setting facing to 0 gives stride 2 and index 5 + (0 - 2) *
     * 2 = 1.
     */
    private BlockState with(int slot, int v) {
        int stride = 1;
        var props = getProperties();
        for (int i = props.size() - 1; i > slot; i--) stride *= props.get(i).getPossibleValues().size();
        return owner.getStateDefinition().getPossibleStates().get(index + (v - values[slot]) * stride);
    }
    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
        for (Property<?> p : getProperties()) map.put(p, p.getPossibleValues().get(values[slot(p)]));
        return map;
    }

    /** The stand-in: air, liquids, torches, signs, tripwire and redstone wire have none, the rest a full cube. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        String id = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner));
        boolean none = isAir() || owner instanceof net.minecraft.world.level.block.LiquidBlock || id.endsWith("torch")
                || id.endsWith("sign") || id.endsWith(":tripwire") || id.endsWith("redstone_wire");
        return none ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(net.minecraft.world.level.block.Mirror mirror) { return owner.mirror(this, mirror); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(owner.toString());
        if (!getProperties().isEmpty()) {
            b.append('[');
            String sep = "";
            for (Property<?> p : getProperties()) {
                b.append(sep).append(p.getName()).append('=').append(name(p));
                sep = ",";
            }
            b.append(']');
        }
        return b.toString();
    }
    private <T extends Comparable<T>> String name(Property<T> p) { return p.getName(getValue(p)); }
}
