/*
 * Decides whether two block-entity snapshots hold the same data, first by comparing their stored
 * bytes and, failing that, by round-tripping each through a freshly loaded block entity of its
 * type and comparing the saved tags. A lazily built map from type id to one block state carrying
 * that type supplies the state the entity is loaded into.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.server.platform.TileMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Compares block entities as the game would store them: both are loaded into a block entity of
 * their type and saved again, and the keys the game changes by itself (timers, cooldowns) are left
 * out.
 */
public final class McTileMatcher implements TileMatcher {

    /** Keys ticking block entities change on their own. */
    private static final Set<String> VOLATILE = Set.of("TransferCooldown", "Delay", "BurnTime", "CookTime",
            "BrewTime", "Fuel", "ticks_since_song_started", "warning_level", "ticks_since_last_warning");

    private final RegistryAccess registries;
    private final McStateSpace states;
    /** A state carrying each block-entity type, found on first use. */
    private Map<String, BlockState> carriers;

    public McTileMatcher(RegistryAccess registries, McStateSpace states) {
        this.registries = registries;
        this.states = states;
    }

    @Override public boolean same(BlockEntityData a, BlockEntityData b) {
        // Two nulls match; a single null never matches anything.
        if (a == null || b == null) return a == b;
        if (!a.typeId().equals(b.typeId())) return false;
        // Equal bytes settle it without loading any block entity.
        if (a.sameContent(b)) return true;
        try {
            return normalised(McTile.from(a)).equals(normalised(McTile.from(b)));
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    private CompoundTag normalised(McTile tile) {
        CompoundTag nbt = tile.copyNbt();
        BlockState carrier = carrier(tile.typeId());
        // The entity is loaded at the origin, since position keys are not part of the snapshot.
        // When no carrier is known or loading yields nothing, the raw tag is compared as it is.
        BlockEntity entity = carrier == null ? null : BlockEntity.loadStatic(BlockPos.ZERO, carrier, nbt, registries);
        CompoundTag out = entity == null ? nbt : entity.saveWithoutMetadata(registries);
        // The id and the volatile timers are removed after saving, so they never decide a match.
        out.remove("id");
        for (String key : VOLATILE) out.remove(key);
        return out;
    }

    private BlockState carrier(String typeId) {
        if (carriers == null) {
            Map<String, BlockState> found = new HashMap<>();
            for (int h = 0; h < states.size(); h++) {
                BlockState state = states.state(h);
                // Only states whose block creates its entity directly are asked, and the first
                // state found for a type, the lowest handle, is kept.
                if (!state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock block)) continue;
                try {
                    BlockEntity entity = block.newBlockEntity(BlockPos.ZERO, state);
                    if (entity != null) found.putIfAbsent(BlockEntityType.getKey(entity.getType()).toString(), state);
                } catch (RuntimeException thirdParty) {
                    // A block whose entity cannot be made here carries nothing.
                }
            }
            // Assigned once the scan is complete, so the map is built on the first call and reused
            // afterwards.
            carriers = found;
        }
        return carriers.get(typeId);
    }
}
