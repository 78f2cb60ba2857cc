// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * An entity: type, place, turn, riders and the rest of its saved data, kept as it was loaded.
 */
public class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag extra = new CompoundTag();
    private CraftEntity bukkitEntity;

    /** For the entity classes the stand-in never makes. */
    protected Entity() { this(null, null); }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public ChunkPos chunkPosition() { return new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4); }
    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }
    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = this instanceof ServerPlayer p ? new CraftPlayer(p) : new CraftEntity(this);
        return bukkitEntity;
    }

    public boolean isRemoved() { return removed; }
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean startRiding(Entity mount) {
        // A rider of another vehicle is refused here; Minecraft dismounts it from the old vehicle
        // first.
        if (vehicle != null || mount == this) return false;
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    /** The entity with its type id and riders, as a passenger of nothing; false when it is not saved. */
    public boolean saveAsPassenger(CompoundTag tag) {
        // Passengers and every discarded entity give false here; in Minecraft only save() refuses
        // passengers, and entities removed by unloading still save.
        if (removed || !type.canSerialize() || isPassenger()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        for (String key : extra.getAllKeys()) tag.put(key, extra.get(key).copy());
        ListTag pos = new ListTag();
        for (double v : new double[] {x, y, z}) pos.add(DoubleTag.valueOf(v));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            // Every rider is written here, even one of a type that is not saved; Minecraft keeps
            // only riders whose saveAsPassenger succeeds.
            for (Entity p : passengers) {
                CompoundTag rider = new CompoundTag();
                rider.putString("id", EntityType.getKey(p.type).toString());
                riders.add(p.saveWithoutId(rider));
            }
            tag.put("Passengers", riders);
        }
        return tag;
    }
    public void load(CompoundTag tag) {
        // Keys not read here are kept and written back by saveWithoutId, unlike Minecraft, which
        // loads the fields it knows into the entity itself.
        extra = tag.copy();
        for (String key : new String[] {"id", "Pos", "Rotation", "UUID", "Passengers"}) extra.remove(key);
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rotation.getFloat(0), rotation.getFloat(1));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
    }
}
