/*
 * Adapts one world's game entities to the engine's WorldEntities view, passing almost every
 * question to McEntities or to the entity itself and converting positions into the core BlockPos
 * type. It also creates EntityWriter placers whose permission to write operator-only data depends
 * on the owner named in the write options.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.region.Region;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WriteOptions;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * One world's entities as the engine walks them, over {@link McEntities}.
 */
public final class McWorldEntities implements WorldEntities<Entity> {

    private final ServerLevel world;
    /**
     * Asked with an owner's id each time a placer is created.
     */
    private final Predicate<UUID> operatorNbt;

    /** @param operatorNbt whether the player of that id may write operator-only data */
    public McWorldEntities(ServerLevel world, Predicate<UUID> operatorNbt) {
        this.world = world;
        this.operatorNbt = operatorNbt;
    }

    @Override public boolean loaded(int cx, int cz) { return McEntities.loaded(world, cx, cz); }

    @Override public Iterable<Entity> inRegion(Region region, EntityFilter filter, int cx, int cz) {
        return McEntities.inRegion(world, region, filter, cx, cz);
    }

    @Override public BlockPos cell(Entity entity) {
        var cell = McEntities.cell(entity);
        // Copies the game's position into the core BlockPos type the engine uses.
        return new BlockPos(cell.getX(), cell.getY(), cell.getZ());
    }

    @Override public boolean removed(Entity entity) { return entity.isRemoved(); }

    @Override public boolean supportLoaded(Entity entity) { return McEntities.supportLoaded(entity); }

    @Override public boolean hangsUnsupported(Entity entity) { return McEntities.hangsUnsupported(entity); }

    @Override public Box supportBox(Entity entity) { return McEntities.supportBox(entity); }

    @Override public boolean riding(Entity entity) { return entity.isPassenger(); }

    @Override public UUID id(Entity entity) { return entity.getUUID(); }

    @Override public Entity find(UUID id) { return McEntities.find(world, id); }

    @Override public EntityState live(Entity entity) { return EntityWriter.live(entity); }

    @Override public String typeId(Entity entity) { return McEntities.typeId(entity); }

    @Override public EntitySnapshot snapshot(Entity entity, BlockPos min) {
        // Snapshots always use the accept-all filter, whatever filter selected the entity.
        return McEntities.snapshot(entity, EntityFilter.ALL, min, true);
    }

    @Override public EntityWriter placer(WriteOptions options) {
        // Operator-only data is allowed only when the options name an owner and the predicate
        // accepts that owner; with no owner it is always refused.
        return new EntityWriter(world, options.owner() != null && operatorNbt.test(options.owner()));
    }
}
