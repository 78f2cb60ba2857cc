/*
 * Classifies every registered entity type once, by making a sample of it in a level, into three
 * sets of type ids: operator-only NBT, never taken (no sample could be made, or McEntities rates
 * the sample NEVER), and block-attached. The result is an immutable snapshot published through a
 * volatile field, so readers see either the empty rules or the finished scan. Each query is a set
 * lookup by type id.
 */
package dev.mivovex.mc.world;

import dev.mivovex.server.platform.EntityRules;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;

/**
 * Every entity type classified once from a sample of it made in a world: never taken, operator-only
 * NBT, or hanging.
 */
public final class EntityTypeRules implements EntityRules {

    /**
     * The rules are empty until scan runs, so before then every query answers false.
     */
    private static volatile EntityTypeRules current = new EntityTypeRules(Set.of(), Set.of(), Set.of());
    private static volatile boolean scanned;

    private final Set<String> operator;
    private final Set<String> never;
    private final Set<String> hanging;

    private EntityTypeRules(Set<String> operator, Set<String> never, Set<String> hanging) {
        this.operator = operator;
        this.never = never;
        this.hanging = hanging;
    }

    /** The rules of the registry's types, classified on the first call and kept as {@link #current()}. */
    public static EntityTypeRules scan(ServerLevel world) {
        // This is double-checked locking: the volatile flag skips the lock once a scan has run,
        // and the second check stops a waiting thread from scanning again.
        if (scanned) return current;
        synchronized (EntityTypeRules.class) {
            if (scanned) return current;
            Set<String> operator = new HashSet<>(), never = new HashSet<>(), hanging = new HashSet<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                String id = EntityType.getKey(type).toString();
                if (type.onlyOpCanSetNbt()) operator.add(id);
                Entity sample;
                try {
                    sample = type.create(world);
                } catch (RuntimeException | LinkageError broken) {
                    sample = null;
                }
                if (sample == null || McEntities.kind(sample) == McEntities.Kind.NEVER) never.add(id);
                if (sample instanceof BlockAttachedEntity) hanging.add(id);
            }
            // current is written before scanned, so a thread that sees scanned as true also sees
            // the finished rules.
            current = new EntityTypeRules(Set.copyOf(operator), Set.copyOf(never), Set.copyOf(hanging));
            scanned = true;
            return current;
        }
    }

    /** The last scanned rules; empty before the first scan. */
    public static EntityTypeRules current() {
        return current;
    }

    @Override public boolean operator(String kindId) { return operator.contains(kindId); }

    @Override public boolean never(String kindId) { return never.contains(kindId); }

    @Override public boolean hanging(String kindId) { return hanging.contains(kindId); }
}
