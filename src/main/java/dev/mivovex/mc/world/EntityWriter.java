/*
 * Spawns entities with their passengers into one level, from schematic snapshots and from recorded
 * history states, and removes them again. It counts placements, removals, stripped uploads and
 * failures. place rebuilds the NBT: it sets the type, position, rotation and attached cell, and
 * turns stored facings by the orientation. A Spawn with null and true means the entity was refused
 * (a never type, not allowed, already present, or not added); null and false means the data could
 * not be read or loaded.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.entity.EntityPlacement;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.paper.nms.CraftBukkitKeys;
import dev.mivovex.server.platform.EntityPlacer;

import java.io.IOException;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Spawns entities into one world from snapshots and recorded states, and removes them, counting
 * what it did.
 */
public final class EntityWriter implements EntityPlacer<Entity> {

    private final ServerLevel world;
    /** Whether the player the writes are for may write operator-only data. */
    private final boolean operatorNbt;
    /**
     * Plain counters that only ever increase.
     */
    private long placed, removed, stripped, failures;

    public EntityWriter(ServerLevel world, boolean operatorNbt) {
        this.world = world;
        this.operatorNbt = operatorNbt;
    }

    /** The entity's state with its passengers, for history; null when it cannot be recorded. */
    public static EntityState live(Entity entity) {
        return McEntities.state(entity, EntityFilter.ALL);
    }

    @Override
    public Spawn<Entity> place(EntitySnapshot snapshot, EntityPlacement.Placed at, Orientation orientation,
                               Predicate<Entity> allowed) {
        EntityTypeRules rules = EntityTypeRules.current();
        // Never-types are counted as failures and refused before their data is read.
        if (rules.never(snapshot.typeId())) {
            failures++;
            return new Spawn<>(null, true);
        }
        CompoundTag nbt = read(snapshot.data());
        if (nbt == null) return new Spawn<>(null, false);
        // Data from an upload keeps nothing of an operator-only type but the type itself, unless the
        // player may write operator data.
        if (!snapshot.trusted() && !operatorNbt && rules.operator(snapshot.typeId())) {
            nbt = new CompoundTag();
            stripped++;
        }
        // Keys are stripped from every snapshot, whether trusted or not.
        CraftBukkitKeys.strip(nbt);
        // The type id is set after any blanking or stripping, so an operator-only upload keeps
        // only its type and the placement written below.
        nbt.putString("id", snapshot.typeId());
        // Position, rotation as yaw then pitch and, for attached entities, the support cell come
        // from the placement and overwrite the stored values.
        nbt.put("Pos", doubles(at.x(), at.y(), at.z()));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(at.yaw()));
        rotation.add(FloatTag.valueOf(at.pitch()));
        nbt.put("Rotation", rotation);
        if (at.attached() != null) {
            nbt.putInt("TileX", at.attached().x());
            nbt.putInt("TileY", at.attached().y());
            nbt.putInt("TileZ", at.attached().z());
        }
        if (!orientation.isIdentity()) {
            double[] m = orientation.matrix();
            // "Facing" holds a 3D direction value and "facing" a 2D one; each is turned by the
            // matrix and written back as a byte.
            if (nbt.contains("Facing")) {
                nbt.putByte("Facing", (byte) turn(Direction.from3DDataValue(nbt.getByte("Facing")), m).get3DDataValue());
            }
            if (nbt.contains("facing")) {
                nbt.putByte("facing", (byte) turn(Direction.from2DDataValue(nbt.getByte("facing")), m).get2DDataValue());
            }
        }
        return spawn(nbt, allowed);
    }

    @Override
    public Spawn<Entity> restore(EntityState held, Predicate<Entity> allowed) {
        CompoundTag nbt = read(held.nbt());
        if (nbt == null) return new Spawn<>(null, false);
        // The entity is back already: putting a second one with its id is refused.
        if (nbt.hasUUID("UUID") && world.getEntity(nbt.getUUID("UUID")) != null) {
            return new Spawn<>(null, true);
        }
        return spawn(nbt, allowed);
    }

    private CompoundTag read(byte[] bytes) {
        try {
            return McEntities.compound(bytes);
        } catch (IOException e) {
            failures++;
            return null;
        }
    }

    private Spawn<Entity> spawn(CompoundTag nbt, Predicate<Entity> allowed) {
        Entity root;
        try {
            // Builds the entity and its passengers from the NBT; the identity function keeps each
            // one as it was built.
            root = EntityType.loadEntityRecursive(nbt, world, e -> e);
        } catch (RuntimeException broken) {
            root = null;
        }
        if (root == null) {
            failures++;
            return new Spawn<>(null, false);
        }
        // Refused by the caller's filter; this is not counted as a failure.
        if (!allowed.test(root)) return new Spawn<>(null, true);
        // The root is added together with its passengers; an add that is refused counts as a
        // failure.
        if (!McInternals.get().addFreshEntityWithPassengers(world, root)) {
            failures++;
            return new Spawn<>(null, true);
        }
        placed++;
        return new Spawn<>(root, false);
    }

    @Override
    public void takeBack(Entity entity) {
        discard(entity);
    }

    @Override
    public void remove(Entity entity, EntityState state) {
        discard(entity);
    }

    // The entity goes with the passengers its state carries.
    private void discard(Entity entity) {
        // The passengers that McEntities counts as taken are discarded first, then the root.
        for (Entity rider : McEntities.takenPassengers(entity, EntityFilter.ALL)) rider.discard();
        entity.discard();
        removed++;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    /** The direction the orientation's matrix turns {@code d} into. */
    private static Direction turn(Direction d, double[] m) {
        double x = d.getStepX(), y = d.getStepY(), z = d.getStepZ();
        // The direction's unit step is multiplied by the matrix read row by row from m. For
        // example, if m sends (1, 0, 0) to (0, 0, 1), EAST's result has its largest dot product,
        // 1, with SOUTH.
        double tx = m[0] * x + m[1] * y + m[2] * z, ty = m[3] * x + m[4] * y + m[5] * z, tz = m[6] * x + m[7] * y + m[8] * z;
        Direction best = d;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction c : Direction.values()) {
            double dot = c.getStepX() * tx + c.getStepY() * ty + c.getStepZ() * tz;
            // A strict comparison means a tie goes to the earlier direction in values().
            if (dot > most) {
                most = dot;
                best = c;
            }
        }
        return best;
    }

    @Override public long placed() { return placed; }

    @Override public long removed() { return removed; }

    @Override public long stripped() { return stripped; }

    @Override public long failures() { return failures; }
}
