// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", null, 0.6f, 1.8f, false, false);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5f, 1.975f, true, true);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, 0.5f, 0.5f, true, true);
    public static final EntityType<LivingEntity> PIG = register("pig", LivingEntity::new, 0.9f, 0.9f, true, true);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;
    private final boolean serialize, summon;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, boolean serialize, boolean summon) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
        this.summon = summon;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory, float w, float h, boolean serialize, boolean summon) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id), new EntityType<>(factory, w, h, serialize, summon));
    }

    /** Loads the type list (once, on first use). */
    public static void bootstrap() {}

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }
    public boolean onlyOpCanSetNbt() { return false; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An exception thrown by load escapes here; Minecraft catches it in loadEntityRecursive,
        // logs a warning and skips that entity.
        return byString(tag.getString("id")).map(type -> type.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }
    /** The entity and its riders from the tag; each passes through {@code onLoad}, which may drop it by giving null. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        Entity root = create(tag, level).map(onLoad).orElse(null);
        if (root == null) return null;
        var riders = tag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < riders.size(); i++) {
            Entity rider = loadEntityRecursive(riders.getCompound(i), level, onLoad);
            if (rider != null) rider.startRiding(root);
        }
        return root;
    }
}
