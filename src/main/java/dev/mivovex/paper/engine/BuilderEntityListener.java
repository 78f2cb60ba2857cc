/*
 * Keeps at most one open record per entity UUID, in insertion order, for entities that players
 * place or touch while builder mode records them. Handlers at LOW priority can veto a placement,
 * while the MONITOR handlers skip cancelled events, so a vetoed placement is never recorded. A
 * record holds the player, the live entity, and either the state before the touch or a placed
 * flag. settle() compares that with the entity's state at settlement and pushes one entity change
 * to the builder's undo history. Records settle only when tickEnded() is called or when a new
 * record for the same entity replaces them.
 */
package dev.mivovex.paper.engine;

import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityMatcher;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.mc.engine.impl.BuilderService;
import dev.mivovex.mc.world.EntityWriter;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.server.engine.BuilderOutcome;
import dev.mivovex.server.engine.impl.EngineEditService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Builder-mode entity capture for Paper, built on Bukkit events. Placements of
 * hanging entities and armor stands can be refused and are recorded; player
 * interactions, hits and hanging breaks record the entity's state before the
 * touch. Every open record is settled into an undo step at the end of the tick
 * ({@link #tickEnded()}).
 */
final class BuilderEntityListener implements Listener {

    /**
     * builderMode() is read again on each use through builder(), so turning builder mode off takes
     * effect immediately.
     */
    private final EngineEditService<ServerPlayer, ServerLevel> service;
    /**
     * Insertion order sets the settle order in tickEnded(); settle() removes an entry before a new
     * put, so a re-recorded entity moves to the end.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();

    /**
     * Placements have a null before state and placed set; touches carry a non-null before state.
     */
    private record Pending(ServerPlayer player, Entity entity, EntityState before, boolean placed) {
    }

    BuilderEntityListener(EngineEditService<ServerPlayer, ServerLevel> service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void refuseHanging(HangingPlaceEvent event) {
        // A hanging placement with no player is neither refused nor recorded.
        if (event.getPlayer() == null) return;
        // Casting to CraftEntity reaches the server entity that the builder API works with.
        if (refused(handle(event.getPlayer()), ((CraftEntity) event.getEntity()).getHandle())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placedHanging(HangingPlaceEvent event) {
        if (event.getPlayer() == null) return;
        placed(handle(event.getPlayer()), ((CraftEntity) event.getEntity()).getHandle());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void refuseStand(EntityPlaceEvent event) {
        if (event.getPlayer() == null) return;
        Entity entity = ((CraftEntity) event.getEntity()).getHandle();
        // This event also fires for other placed entities; only armor stands are handled here.
        if (!(entity instanceof ArmorStand)) return;
        if (refused(handle(event.getPlayer()), entity)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placedStand(EntityPlaceEvent event) {
        if (event.getPlayer() == null) return;
        Entity entity = ((CraftEntity) event.getEntity()).getHandle();
        if (entity instanceof ArmorStand) {
            placed(handle(event.getPlayer()), entity);
        }
    }

    /**
     * Allows the placement whenever builder mode is off, the entity kind is not recorded, or the
     * player is not recording. Only otherwise is the builder asked for a refusal at the entity's
     * cell; any non-null refusal cancels the placement, and its content is not used.
     */
    private boolean refused(ServerPlayer player, Entity entity) {
        BuilderService builder = builder();
        if (builder == null || !BuilderService.recordedKind(entity) || !builder.recordsEntities(player)) return false;
        BuilderOutcome.Refusal refusal = builder.entityPlacementRefusal(
                player, player.serverLevel(), McEntities.cell(entity));
        return refusal != null;
    }

    private void placed(ServerPlayer player, Entity entity) {
        BuilderService builder = builder();
        if (builder == null || !BuilderService.recordedKind(entity) || !builder.recordsEntities(player)) return;
        // An earlier record for the same entity is settled first, so it becomes its own undo step
        // instead of being overwritten.
        settle(entity.getUUID());
        pending.put(entity.getUUID(), new Pending(player, entity, null, true));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void interacted(PlayerInteractEntityEvent event) {
        touched(handle(event.getPlayer()), ((CraftEntity) event.getRightClicked()).getHandle());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void interactedAt(PlayerInteractAtEntityEvent event) {
        touched(handle(event.getPlayer()), ((CraftEntity) event.getRightClicked()).getHandle());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void manipulated(PlayerArmorStandManipulateEvent event) {
        touched(handle(event.getPlayer()), ((CraftEntity) event.getRightClicked()).getHandle());
    }

    /**
     * A player's hit is recorded like an interaction; a hit from anything else
     * drops an open interaction record for the entity.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void attacked(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            touched(handle(player), ((CraftEntity) event.getEntity()).getHandle());
            return;
        }
        // Only an interaction record is dropped, so damage from another source is not credited to
        // the player's step. A placement record stays, and the placement is still pushed.
        Pending read = pending.get(event.getEntity().getUniqueId());
        if (read != null && !read.placed()) {
            pending.remove(event.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(HangingBreakByEntityEvent event) {
        // A player's break is recorded as a touch; at settlement the removed entity becomes a
        // Break step.
        if (event.getRemover() instanceof Player player) {
            touched(handle(player), ((CraftEntity) event.getEntity()).getHandle());
            return;
        }
    }

    /**
     * A hanging entity leaving the world without a player behind it: its open
     * record is dropped. Breaks by a player are left to {@link #broken}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void droppedOff(HangingBreakEvent event) {
        // The by-entity subclass also reaches this handler, so a player's break is skipped here;
        // otherwise it would erase the record broken() has just made.
        if (event instanceof HangingBreakByEntityEvent byEntity && byEntity.getRemover() instanceof Player) {
            return;
        }
        // This also drops a placement record, so no step is pushed for it.
        pending.remove(event.getEntity().getUniqueId());
    }

    private void touched(ServerPlayer player, Entity entity) {
        BuilderService builder = builder();
        // Removed entities and passengers are never recorded.
        if (builder == null || entity.isRemoved() || entity.isPassenger()) return;
        if (!BuilderService.recordedKind(entity) || !builder.recordsEntities(player)) return;
        Pending open = pending.get(entity.getUUID());
        // Repeated touches by the same player keep the first before state, so a burst within one
        // tick becomes a single step. A touch by a different player, or a touch after a placement,
        // settles the old record first.
        if (open != null && !open.placed() && open.player() == player) return; // keep one undo step per burst
        settle(entity.getUUID());
        // A null state means it could not be read; nothing is recorded, but the earlier record has
        // already been settled.
        EntityState before = EntityWriter.live(entity);
        if (before != null) {
            pending.put(entity.getUUID(), new Pending(player, entity, before, false));
        }
    }

    /** Called at the end of each server tick; settles every pending entity. */
    void tickEnded() {
        if (pending.isEmpty()) return;
        // Settled in the order the entities were recorded.
        List<UUID> ids = new ArrayList<>(pending.keySet());
        for (UUID id : ids) {
            settle(id);
        }
    }

    private void settle(UUID id) {
        Pending read = pending.remove(id);
        BuilderService builder = builder();
        if (read == null || builder == null) return;
        Entity entity = read.entity();
        // The player's level is kept as the fallback when the entity is no longer in a server
        // level.
        ServerLevel world = read.player().serverLevel();
        // The entity counts as present only if it is not removed and its level still maps its UUID
        // to this very instance.
        boolean there = !entity.isRemoved() && entity.level() instanceof ServerLevel level
                && level.getEntity(entity.getUUID()) == entity;
        if (read.placed()) {
            // A placed entity that is gone by settlement pushes nothing.
            if (!there) return;
            EntityState after = EntityWriter.live(entity);
            if (after == null) {
                // A placement whose state cannot be recorded is removed again.
                entity.discard();
                return;
            }
            // The placement is charged before its step is pushed, as a change from no state to the
            // current one.
            builder.chargePlacement(read.player());
            builder.pushEntities(read.player(), (ServerLevel) entity.level(),
                    "Place \u00b7 " + BuilderService.name(entity), List.of(new EntityChange(entity.getUUID(), null, after)));
            return;
        }
        EntityState after = entity.isRemoved() ? null : EntityWriter.live(entity);
        // A live entity whose state cannot be read yields no step, and its record is already gone.
        if (!entity.isRemoved() && after == null) return; // state could not be read
        // After-states that match before-states under the matcher's volatile-ignoring rule push
        // nothing; a removed entity always becomes a Break.
        if (after != null && EntityMatcher.ignoringVolatile().matches(read.before(), after)) return; // no real edit
        String verb = after == null ? "Break" : "Change";
        builder.pushEntities(read.player(), entity.level() instanceof ServerLevel level ? level : world,
                verb + " \u00b7 " + BuilderService.name(entity), List.of(new EntityChange(entity.getUUID(), read.before(), after)));
    }

    private BuilderService builder() {
        // Any builder mode other than a BuilderService gives null, and every handler then records
        // nothing.
        return service.builderMode() instanceof BuilderService builder ? builder : null;
    }

    private static ServerPlayer handle(Player player) {
        return ((CraftPlayer) player).getHandle();
    }
}
