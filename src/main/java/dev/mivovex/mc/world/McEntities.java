package dev.mivovex.mc.world;

import dev.mivovex.core.Box;
import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.nbt.NbtLimits;
import dev.mivovex.core.region.Region;
import dev.mivovex.paper.nms.CraftBukkitKeys;
import dev.mivovex.server.engine.impl.EntityColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OminousItemSpawner;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

/**
 * Entity decisions for regions: which entities a capture takes, whether one belongs to a
 * region, and the conversions between entity NBT and bytes.
 */
public final class McEntities {

    /**
     * The largest entity NBT, in bytes, that is captured or decoded.
     */
    static final long MAX_NBT_BYTES = 8L << 20;

    /**
     * How far, in blocks, the entity query reaches past the region's bounds.
     */
    private static final int MARGIN = 2;

    private McEntities() {
    }

    /**
     * What a capture does about an entity.
     */
    public enum Kind {
        /**
         * Never part of a region: players, bosses, drops, projectiles and the like.
         */
        NEVER,
        /**
         * Armor stands and non-living entities such as paintings and item frames.
         */
        DECORATION,
        /**
         * Living entities.
         */
        MOB
    }

    /**
     * What a capture does about this entity.
     *
     * @param entity the entity, not read after this returns
     * @return the capture's decision
     */
    public static Kind kind(Entity entity) {
        // Checked first, so a player, a removed entity, or a type that cannot be saved or summoned
        // is never captured, even when it would also match a later test.
        if (entity instanceof Player || entity.isRemoved()
                || !entity.getType().canSerialize() || !entity.getType().canSummon()) {
            return Kind.NEVER;
        }
        // Boss parts are matched alongside the bosses, so a dragon part never falls through to the
        // DECORATION default at the end.
        if (entity instanceof WitherBoss || entity instanceof EnderDragon
                || entity instanceof EnderDragonPart) {
            return Kind.NEVER;
        }
        if (entity instanceof ItemEntity || entity instanceof ExperienceOrb
                || entity instanceof Projectile || entity instanceof FallingBlockEntity
                || entity instanceof PrimedTnt || entity instanceof LightningBolt
                || entity instanceof AreaEffectCloud || entity instanceof EvokerFangs
                || entity instanceof EyeOfEnder || entity instanceof OminousItemSpawner) {
            return Kind.NEVER;
        }
        // An armor stand is a LivingEntity, so this test has to come before the LivingEntity test
        // below, or it would count as a MOB.
        if (entity instanceof ArmorStand) {
            return Kind.DECORATION;
        }
        // Whatever is left and not living, such as paintings or item frames, counts as decoration.
        return entity instanceof LivingEntity ? Kind.MOB : Kind.DECORATION;
    }

    /**
     * Whether capture takes this entity under that filter.
     *
     * @param filter the scan's filter
     * @param entity the entity, not read after this returns
     * @return whether it belongs
     */
    public static boolean takes(EntityFilter filter, Entity entity) {
        // This switch expression has no default branch, so adding an EntityFilter constant fails
        // to compile until it is handled here.
        return switch (filter) {
            case NONE -> false;
            case DECORATIONS -> kind(entity) == Kind.DECORATION;
            case ALL -> kind(entity) != Kind.NEVER;
        };
    }

    /**
     * The block cell the entity records itself at. A block-attached entity answers its
     * attach point; anything else is the block it stands in.
     *
     * @param entity the entity, not read after this returns
     * @return that cell
     */
    public static BlockPos cell(Entity entity) {
        // When the attach point is null, the entity falls back to the block it stands in.
        if (entity instanceof BlockAttachedEntity attached && attached.getPos() != null) {
            return attached.getPos();
        }
        return entity.blockPosition();
    }

    /**
     * Whether the entity is a hanging entity that no longer survives where it hangs, asked
     * only while the chunks around it are loaded. Unloaded is not a violation.
     *
     * @param entity the entity, not read after this returns
     * @return whether a hanging entity has lost its support
     */
    public static boolean hangsUnsupported(Entity entity) {
        // The chunks are checked before survives(), so support that sits in an unloaded chunk is
        // not reported as lost.
        return entity instanceof HangingEntity hanging && !hanging.isRemoved()
                && supportLoaded(hanging) && !hanging.survives();
    }

    /**
     * The block cells the entity's bounding box covers, and for a hanging entity those
     * cells grown one block toward the wall it hangs on.
     *
     * @param entity the entity, not read after this returns
     * @return that footprint, inclusive
     */
    public static Box supportBox(Entity entity) {
        AABB box = entity.getBoundingBox();
        if (entity instanceof HangingEntity hanging) {
            var back = hanging.getDirection().getOpposite();
            // Joins the box with itself moved one block toward the wall. A hanging entity facing
            // north is stepped one block toward +z.
            box = box.minmax(box.move(back.getStepX(), back.getStepY(), back.getStepZ()));
        }
        // The nudge keeps a face that lies exactly on a block boundary from claiming the next
        // cell. With maxX = 5.0 the cell is floor(4.9999999) = 4, and with minX = 3.0 it stays 3.
        double in = 1.0e-7;
        int x0 = net.minecraft.util.Mth.floor(box.minX + in);
        int y0 = net.minecraft.util.Mth.floor(box.minY + in);
        int z0 = net.minecraft.util.Mth.floor(box.minZ + in);
        // The max keeps the box at least one cell wide when the entity is thinner than twice the
        // nudge.
        int x1 = Math.max(x0, net.minecraft.util.Mth.floor(box.maxX - in));
        int y1 = Math.max(y0, net.minecraft.util.Mth.floor(box.maxY - in));
        int z1 = Math.max(z0, net.minecraft.util.Mth.floor(box.maxZ - in));
        return new Box(new dev.mivovex.core.BlockPos(x0, y0, z0), new dev.mivovex.core.BlockPos(x1, y1, z1));
    }

    /**
     * Whether every chunk within one block of the entity's bounding box is loaded.
     *
     * @param entity the entity, not read after this returns
     * @return whether those chunks are loaded; false outside a server world
     */
    public static boolean supportLoaded(Entity entity) {
        if (!(entity.level() instanceof ServerLevel world)) {
            return false;
        }
        // The one-block growth reaches the neighbouring blocks a support check may read. The
        // arithmetic shift floors negative values, so block -1 maps to chunk -1.
        AABB box = entity.getBoundingBox().inflate(1.0);
        int cx0 = net.minecraft.util.Mth.floor(box.minX) >> 4;
        int cx1 = net.minecraft.util.Mth.floor(box.maxX) >> 4;
        int cz0 = net.minecraft.util.Mth.floor(box.minZ) >> 4;
        int cz1 = net.minecraft.util.Mth.floor(box.maxZ) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // getChunkNow does not load the chunk, so asking never forces one into memory. The
                // method returns false at the first missing chunk.
                if (world.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the entity belongs to the region: the cell it records itself at is inside it.
     *
     * @param region the region
     * @param entity the entity, not read after this returns
     * @return whether it is the region's
     */
    public static boolean in(Region region, Entity entity) {
        var cell = cell(entity);
        return region.contains(cell.getX(), cell.getY(), cell.getZ());
    }

    /**
     * Whether chunk {@code (cx,cz)} is loaded and has its entities loaded.
     *
     * @param world the world
     * @param cx the chunk x
     * @param cz the chunk z
     * @return whether the chunk's entities can be walked
     */
    public static boolean loaded(ServerLevel world, int cx, int cz) {
        // A chunk can be loaded before its entities are, so both conditions are needed before the
        // chunk's entities are walked.
        return WorldChecks.isChunkLoaded(world, cx, cz)
                && world.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(cx, cz));
    }

    /**
     * The first chunk of the bounds' entity columns whose entities cannot be read.
     *
     * @param world the world
     * @param bounds the walk's bounds, inclusive
     * @return the first chunk the walk cannot read as {@code "cx,cz"}, or null
     */
    public static String firstUnloaded(ServerLevel world, Box bounds) {
        return firstUnloaded(world, EntityColumns.of(bounds));
    }

    /**
     * The first chunk of a column list whose entities cannot be read.
     *
     * @param world the world
     * @param columns the walk's column list ({@link EntityColumns})
     * @return the first chunk the walk cannot read as {@code "cx,cz"}, or null
     */
    public static String firstUnloaded(ServerLevel world, long[] columns) {
        for (long column : columns) {
            int cx = net.minecraft.world.level.ChunkPos.getX(column);
            int cz = net.minecraft.world.level.ChunkPos.getZ(column);
            if (!loaded(world, cx, cz)) {
                // The result is the first unloaded chunk in the order of the column list, or null
                // when every column is readable.
                return cx + "," + cz;
            }
        }
        return null;
    }

    /**
     * Every top-level entity taken from the region across the given columns, in uuid order.
     *
     * @param world the world
     * @param region the region
     * @param filter what to take
     * @param columns the chunk columns to scan
     * @return those entities
     */
    public static List<Entity> inRegion(ServerLevel world, Region region, EntityFilter filter, long[] columns) {
        if (filter == EntityFilter.NONE) {
            return List.of();
        }
        List<Entity> found = new ArrayList<>();
        for (long column : columns) {
            found.addAll(inRegion(world, region, filter,
                    net.minecraft.world.level.ChunkPos.getX(column), net.minecraft.world.level.ChunkPos.getZ(column)));
        }
        // Each chunk's list is sorted, but putting them together breaks the order, so the whole
        // list is sorted again by uuid.
        found.sort(java.util.Comparator.comparing(Entity::getUUID));
        return found;
    }

    /**
     * The top-level entities taken from the region within one chunk, in uuid order.
     *
     * @param world the world
     * @param region the region
     * @param filter what to take
     * @param cx the chunk x
     * @param cz the chunk z
     * @return that chunk's taken top-level entities
     */
    public static List<Entity> inRegion(ServerLevel world, Region region, EntityFilter filter, int cx, int cz) {
        if (filter == EntityFilter.NONE) {
            return List.of();
        }
        List<Entity> found = new ArrayList<>();
        // The query covers the region widened by MARGIN, clamped to this chunk, so an entity
        // whose recorded cell is in the region still intersects the query box.
        Box b = region.bounds();
        // The +1 turns the inclusive max block into an exclusive edge. With a region spanning x
        // 10..20 in chunk 0, the bounds are x0 = max(8, 0) = 8 and x1 = min(23, 16) = 16.
        double x0 = Math.max(b.min().x() - MARGIN, cx << 4);
        double x1 = Math.min(b.max().x() + 1 + MARGIN, (cx << 4) + 16);
        double z0 = Math.max(b.min().z() - MARGIN, cz << 4);
        double z1 = Math.min(b.max().z() + 1 + MARGIN, (cz << 4) + 16);
        // A range that is empty after clamping means this chunk lies outside the widened region.
        if (x0 >= x1 || z0 >= z1) {
            return List.of(); // the region does not reach this chunk
        }
        // The query box is one unit wider still; in() decides membership exactly.
        findInRegion(found, world, region, filter,
                new AABB(x0 - 1, b.min().y() - MARGIN - 1, z0 - 1, x1 + 1, b.max().y() + 1 + MARGIN + 1, z1 + 1),
                new net.minecraft.world.level.ChunkPos(cx, cz));
        return found;
    }

    private static void findInRegion(List<Entity> found, ServerLevel world, Region region, EntityFilter filter, AABB area, net.minecraft.world.level.ChunkPos only) {
        // Passengers are skipped because their root carries them. Keeping only entities whose own
        // chunk is this one means each entity is found once, even though the query box reaches
        // into neighbouring chunks. The uuid check keeps only the entity the world itself holds
        // under that uuid.
        for (Entity e : world.getEntities((Entity) null, area, x -> !x.isPassenger()
                && (only == null || only.equals(x.chunkPosition()))
                && takes(filter, x) && in(region, x)
                && world.getEntity(x.getUUID()) == x)) {
            found.add(e);
        }
        found.sort(java.util.Comparator.comparing(Entity::getUUID));
    }

    /**
     * Packs the entity with the passengers the filter takes, up to 16 passengers in total
     * and 16 levels deep. A passenger the filter does not take is left out with its own
     * passengers.
     *
     * @param entity the root
     * @param filter what to pack
     * @return the packed NBT, or null when the entity does not save
     */
    public static CompoundTag save(Entity entity, EntityFilter filter) {
        // The one-element array is shared by every level of the recursion, so the limit of 16
        // counts passengers across the whole tree, not per carrier.
        return save(entity, filter, new int[] {16}, 0);
    }

    // room is the number of passengers still allowed, shared across the whole tree.
    private static CompoundTag save(Entity entity, EntityFilter filter, int[] room, int depth) {
        CompoundTag nbt = new CompoundTag();
        // When saveAsPassenger declines, the result is null. For a rider, this means the rider and
        // its own passengers are left out.
        if (!entity.saveAsPassenger(nbt)) {
            return null;
        }
        CraftBukkitKeys.strip(nbt);
        // The Passengers list that was saved is dropped and rebuilt below with only the riders the
        // filter takes.
        nbt.remove("Passengers");
        net.minecraft.nbt.ListTag riders = new net.minecraft.nbt.ListTag();
        for (Entity rider : entity.getPassengers()) {
            // Once room runs out or the depth reaches 16, no later rider is packed.
            // takenPassengers stops at the same points.
            if (room[0] <= 0 || depth >= 16) {
                break;
            }
            if (!takes(filter, rider)) {
                continue;
            }
            // The slot is used up before the recursion, so a rider that then fails to save still
            // counts. takenPassengers lists that rider too, which keeps the two counts the same.
            room[0]--;
            CompoundTag packed = save(rider, filter, room, depth + 1);
            if (packed != null) {
                riders.add(packed);
            }
        }
        // An empty Passengers list is never written.
        if (!riders.isEmpty()) {
            nbt.put("Passengers", riders);
        }
        return nbt;
    }

    /**
     * The passengers the filter takes, in walk order, within the same limits as {@link #save}.
     *
     * @param root the carrier
     * @param filter what to take
     * @return the taken subtree, excluding the root
     */
    public static List<Entity> takenPassengers(Entity root, EntityFilter filter) {
        List<Entity> out = new ArrayList<>();
        takenPassengers(root, filter, out, 0);
        return out;
    }

    private static void takenPassengers(Entity entity, EntityFilter filter, List<Entity> out, int depth) {
        for (Entity rider : entity.getPassengers()) {
            // out.size() plays the part of save's shared room. Each listed rider costs one slot,
            // so both walks take the same riders.
            if (out.size() >= 16 || depth >= 16) {
                return;
            }
            if (!takes(filter, rider)) {
                continue;
            }
            out.add(rider);
            takenPassengers(rider, filter, out, depth + 1);
        }
    }

    /**
     * How many entities one carried unit takes: the root plus its taken passengers.
     *
     * @param root the carrier
     * @param filter what to take
     * @return the unit's entity count
     */
    public static int takenCount(Entity root, EntityFilter filter) {
        // For example, a carrier with two taken riders counts as 3.
        return 1 + takenPassengers(root, filter).size();
    }

    /**
     * Captures the state of the entity with its taken passengers.
     *
     * @param entity the entity, not read after this returns
     * @param filter what to pack
     * @return the state, or null when the entity does not save or its NBT does not fit
     */
    public static EntityState state(Entity entity, EntityFilter filter) {
        CompoundTag nbt = save(entity, filter);
        if (nbt == null) {
            return null;
        }
        byte[] bytes = bytes(nbt);
        // restorable decodes the bytes with both readers, so NBT that is packed but cannot be read
        // back is refused here rather than at restore time.
        if (bytes.length > MAX_NBT_BYTES || !restorable(bytes)) {
            return null;
        }
        try {
            return new EntityState(typeId(entity), entity.getX(), entity.getY(), entity.getZ(), bytes);
        } catch (IllegalArgumentException tooLarge) {
            return null;
        }
    }

    /**
     * Packs an entity relative to a region's min corner.
     *
     * @param entity the entity, not read after this returns
     * @param filter what to pack
     * @param min the region's min corner
     * @param trusted whether the snapshot is trusted
     * @return the snapshot, or null when the entity does not save
     * @throws IllegalArgumentException when the NBT cannot be restored or does not convert
     */
    public static EntitySnapshot snapshot(Entity entity, EntityFilter filter, dev.mivovex.core.BlockPos min, boolean trusted) {
        CompoundTag nbt = save(entity, filter);
        if (nbt == null) {
            return null;
        }
        byte[] whole = bytes(nbt);
        // Unlike state(), this throws instead of returning null. The size limit still applies
        // through the decode accounter inside restorable.
        if (!restorable(whole)) {
            throw new IllegalArgumentException("entity NBT could not be placed back");
        }
        dev.mivovex.core.nbt.NbtCompound core;
        try {
            core = fromBytes(whole);
        } catch (IOException e) {
            throw new IllegalArgumentException("entity NBT does not convert: " + e.getMessage(), e);
        }
        byte[] data = dev.mivovex.core.nbt.NbtIo
                .toBytes(dev.mivovex.core.entity.EntityNbt.snapshotData(core));
        dev.mivovex.core.BlockPos attached = null;
        // The attach point is stored relative to min. With the point at (105,64,-3) and min at
        // (100,60,-10), the stored value is (5,4,7).
        if (entity instanceof BlockAttachedEntity hanging && hanging.getPos() != null) {
            BlockPos p = hanging.getPos();
            attached = new dev.mivovex.core.BlockPos(
                    p.getX() - min.x(), p.getY() - min.y(), p.getZ() - min.z());
        }
        // The position is relative to min, while yaw and pitch are passed through as they are.
        return new EntitySnapshot(typeId(entity),
                entity.getX() - min.x(), entity.getY() - min.y(), entity.getZ() - min.z(),
                entity.getYRot(), entity.getXRot(), attached, data, trusted);
    }

    /**
     * The entity type's registry id.
     *
     * @param entity the entity, not read after this returns
     * @return that id
     */
    public static String typeId(Entity entity) {
        return net.minecraft.world.entity.EntityType.getKey(entity.getType()).toString();
    }

    /**
     * An entity type's hitbox as {width, height} in blocks.
     *
     * @param typeId the type's registry key
     * @return width then height, unknown types falling back to 0.5 by 0.5
     */
    public static float[] size(String typeId) {
        var id = net.minecraft.resources.ResourceLocation.tryParse(typeId);
        // tryParse gives null for a malformed id, and that case falls back to the same 0.5 by 0.5
        // size as an unknown type.
        if (id == null) {
            return new float[] {0.5f, 0.5f};
        }
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(type -> new float[] {type.getWidth(), type.getHeight()})
                .orElse(new float[] {0.5f, 0.5f});
    }

    /**
     * Whether the type id names an entity type the registry knows.
     *
     * @param typeId the requested type id
     * @return {@code true} when the registry contains it
     */
    public static boolean knownType(String typeId) {
        var id = net.minecraft.resources.ResourceLocation.tryParse(typeId);
        return id != null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Looks up a live entity by UUID.
     *
     * @param world the world
     * @param id the entity's UUID
     * @return the live entity, or null when it is gone
     */
    public static Entity find(ServerLevel world, UUID id) {
        return world.getEntity(id);
    }

    // --- conversions between NBT and bytes ---

    // Whether the bytes decode both as core NBT and as vanilla NBT within the size limit.
    public static boolean restorable(byte[] bytes) {
        // Both decoders have to succeed. The core reader applies the NbtLimits.BLOCK_ENTITY
        // limits, and the vanilla reader applies MAX_NBT_BYTES.
        try {
            fromBytes(bytes);
            compound(bytes);
            return true;
        } catch (IOException tooLarge) {
            return false;
        }
    }

    public static byte[] bytes(CompoundTag nbt) {
        var out = new ByteArrayOutputStream(256);
        try (var data = new DataOutputStream(out)) {
            net.minecraft.nbt.NbtIo.write(nbt, data);
        } catch (IOException impossible) {
            // A ByteArrayOutputStream does not throw on write, so this path is only wrapped to
            // satisfy the checked signature.
            throw new UncheckedIOException(impossible);
        }
        return out.toByteArray();
    }

    public static CompoundTag compound(byte[] bytes) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The accounter caps reading at MAX_NBT_BYTES, which is 8L << 20 = 8,388,608 bytes.
            return net.minecraft.nbt.NbtIo.read(in, net.minecraft.nbt.NbtAccounter.create(MAX_NBT_BYTES));
        } catch (RuntimeException tooLarge) {
            // The accounter's rejection is unchecked; callers of this method handle IOException.
            throw new IOException("entity NBT does not decode: " + tooLarge.getMessage(), tooLarge);
        }
    }

    public static NbtCompound fromBytes(byte[] bytes) throws IOException {
        return NbtIo.fromBytes(bytes, NbtLimits.BLOCK_ENTITY);
    }
}
