/*
 * Bukkit listener that hands every entity added to a world to the static BuilderEntityCapture,
 * passing the underlying server level and entity handles rather than the Bukkit wrappers.
 */
package dev.mivovex.paper.engine;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import dev.mivovex.mc.builder.BuilderEntityCapture;
import dev.mivovex.server.engine.impl.EngineEditService;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Keeps builder mode in step with play: entities a builder step adds to a world are handed to the
 * open {@link BuilderEntityCapture}, so the step records them.
 */
final class BuilderModeListener implements Listener {

    /** The service is the one whose builder steps open the captures; the capture itself is static. */
    BuilderModeListener(EngineEditService<ServerPlayer, ServerLevel> service) {
        // The service is only checked for null and not kept, so the listener holds no state.
        Objects.requireNonNull(service);
    }

    /**
     * MONITOR runs after all other priorities, so the capture sees the add once other handlers
     * have run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void added(EntityAddToWorldEvent event) {
        BuilderEntityCapture.added(((CraftWorld) event.getWorld()).getHandle(),
                ((CraftEntity) event.getEntity()).getHandle());
    }
}
