/*
 * Runs a configured feature from the server's registry at a base cell against the live level while
 * tree-growth capture is on, so the blocks the feature would place are caught instead of written.
 * The caught cells that differ from the level are then copied into a BlockBuffer. Features are
 * looked up once in the constructor, in catalog order, and chosen later by index. The capture
 * state lives on the level, so a grow that starts while another capture is on returns false.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.scatter.FeatureCatalog;
import dev.mivovex.server.platform.FeatureGrowth;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.bukkit.craftbukkit.block.CapturedBlockState;
import org.bukkit.craftbukkit.block.CraftBlockState;

/**
 * Grows the server's configured features into a buffer: the feature runs against the live world
 * under the tree-growth capture, so what it writes is caught instead of placed.
 */
public final class FeatureGrower implements FeatureGrowth {

    private final ServerLevel world;
    private final List<ConfiguredFeature<?, ?>> features = new ArrayList<>();
    private final boolean survive;

    /**
     * @param survive whether a feature grows only on ground it accepts; otherwise the ground under
     *                the base cell is shown to it as dirt
     */
    public FeatureGrower(ServerLevel world, McStateSpace states, List<FeatureCatalog.FeatureDef> features, boolean survive) {
        this.world = world;
        this.survive = survive;
        Registry<ConfiguredFeature<?, ?>> registry = world.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
        for (FeatureCatalog.FeatureDef def : features) {
            ResourceLocation id = ResourceLocation.tryParse(def.id());
            // An id that does not parse, or is not registered, leaves null at its index, so the
            // indices still match the catalog.
            this.features.add(id == null ? null : registry.get(id));
        }
    }

    /** How many columns sideways the feature's cells may reach. */
    public static int reach(FeatureCatalog.FeatureDef feature) {
        return feature.reach();
    }

    /** How many cells above its base the feature may reach. */
    public static int above(FeatureCatalog.FeatureDef feature) {
        return feature.above();
    }

    @Override
    public boolean grow(int feature, int x, int y, int z, long seed, BlockBuffer out) {
        // An index out of range, or an unresolved feature, gives false.
        ConfiguredFeature<?, ?> grown = feature >= 0 && feature < features.size() ? features.get(feature) : null;
        // Refused while capture is already on, so another capture's cells are not mixed in and
        // then cleared.
        if (grown == null || world.captureTreeGeneration) return false;
        BlockPos base = new BlockPos(x, y, z);
        List<CraftBlockState> caught;
        CapturedBlockState ground = null;
        world.captureTreeGeneration = true;
        try {
            // Without survive, the cell below the base is entered in the capture as dirt, so the
            // feature reads dirt there instead of the real ground.
            if (!survive) {
                ground = CapturedBlockState.getTreeBlockState(world, base.below(), Block.UPDATE_ALL);
                ground.setData(Blocks.DIRT.defaultBlockState());
                world.capturedBlockStates.put(base.below(), ground);
            }
            // The same seed makes the feature choose the same way each time.
            boolean placed = grown.place(world, world.getChunkSource().getGenerator(), RandomSource.create(seed), base);
            // The caught cells are copied before the finally block clears the capture map; a
            // placement that fails gives no cells.
            caught = placed ? new ArrayList<>(world.capturedBlockStates.values()) : List.of();
        } finally {
            // This is reset even when placement throws, so the level is not left capturing.
            world.captureTreeGeneration = false;
            world.capturedBlockStates.clear();
        }
        boolean any = false;
        for (CraftBlockState cell : caught) {
            // The stand-in ground stays out unless the feature wrote something else there.
            if (cell == ground && cell.getHandle() == Blocks.DIRT.defaultBlockState()) continue;
            BlockPos at = cell.getPosition();
            // Cells that the feature set to what is already there are skipped.
            if (cell.getHandle() == world.getBlockState(at)) continue;
            // Stored in the buffer as the block state's numeric id.
            out.set(at.getX(), at.getY(), at.getZ(), Block.getId(cell.getHandle()));
            any = true;
        }
        // true only when at least one cell differs from the level.
        return any;
    }
}
