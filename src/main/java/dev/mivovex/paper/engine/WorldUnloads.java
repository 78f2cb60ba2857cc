/*
 * Runs when a world unload is not cancelled and shuts down this mod's work in that world. It ends
 * scatter previews, ends edits and journals the loaded columns, writes fluid marks, then lets go
 * of fluid trails, and logs a summary. Each step has its own try, so a failure is logged, the
 * later steps still run and the failed step counts zero. Marks are written while the trails are
 * still held, since writing reads their marked columns.
 */
package dev.mivovex.paper.engine;

import dev.mivovex.mc.world.FluidTrails;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.ServerScatter;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Chunk;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the scatter previews and edits of an unloading world, journals its loaded columns,
 * writes its fluid marks and lets go of its fluid trails.
 */
public final class WorldUnloads implements Listener {

   private static final Logger LOG = LoggerFactory.getLogger("mivovex");

   private final EngineEditService<ServerPlayer, ServerLevel> service;
   private final ServerScatter<ServerPlayer, ServerLevel> scatter;
   private final PaperFluidTrails marks;
   private final FluidTrails trails;

   WorldUnloads(EngineEditService<ServerPlayer, ServerLevel> service,
                ServerScatter<ServerPlayer, ServerLevel> scatter, PaperFluidTrails marks, FluidTrails trails) {
      this.service = Objects.requireNonNull(service);
      this.scatter = Objects.requireNonNull(scatter);
      this.marks = Objects.requireNonNull(marks);
      this.trails = Objects.requireNonNull(trails);
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void unloading(WorldUnloadEvent event) {
      ServerLevel level = ((CraftWorld) event.getWorld()).getHandle();
      int previews = 0;
      try {
         previews = scatter.worldUnloading(level);
      } catch (RuntimeException | LinkageError e) {
         LOG.error("Mivovex: ending the scatter previews in {} before it unloads failed",
            event.getWorld().getName(), e);
      }
      // endEdits catches its own failures and always returns both counts.
      int[] ended = endEdits(service, level, event.getWorld().getName());
      int written = 0;
      try {
         written = marks.worldUnloading(level);
      } catch (RuntimeException | LinkageError e) {
         LOG.error("Mivovex: writing the fluid marks of {} before it unloads failed",
            event.getWorld().getName(), e);
      }
      long lost = 0;
      try {
         lost = trails.worldUnloaded(level);
      } catch (RuntimeException | LinkageError e) {
         LOG.error("Mivovex: letting go of the fluid trails of {} failed",
            event.getWorld().getName(), e);
      }
      LOG.info("Mivovex: world {} is unloading: {} jobs and {} scatter previews ended there,"
            + " the history of {} loaded columns journaled, the fluid marks of {} columns written",
         event.getWorld().getName(), ended[0], previews, ended[1], written);
      // Warns only when some trail cells could not be folded into their entries; zero, which
      // includes a failed step, logs nothing.
      if (lost > 0) {
         LOG.warn("Mivovex: {} cells of fluid trails in {} could not be folded into their entries"
            + " before it unloaded; their undo leaves that fluid", lost, event.getWorld().getName());
      }
   }

   /**
    * Ends the edits in a leaving world and journals its loaded columns.
    * Returns {how many jobs ended, how many columns were journaled}.
    */
   public static int[] endEdits(EngineEditService<ServerPlayer, ServerLevel> service,
      ServerLevel level, String name) {
      int jobs = 0;
      try {
         // A failure here still lets journaling run; jobs stays 0.
         jobs = service.worldUnloading(level);
      } catch (RuntimeException | LinkageError e) {
         LOG.error("Mivovex: ending the edits in {} before it unloads failed", name, e);
      }
      // Journal every loaded column of the world.
      int columns = 0;
      // One try wraps the whole loop, so a failure stops journaling the remaining chunks. columns
      // is counted after each beforeChunkSave returns, so it holds only the columns journaled
      // before the failure.
      try {
         for (Chunk chunk : level.getWorld().getLoadedChunks()) {
            service.beforeChunkSave(level, chunk.getX(), chunk.getZ());
            columns++;
         }
      } catch (RuntimeException | LinkageError e) {
         LOG.error("Mivovex: journaling the history of {} before it unloads failed", name, e);
      }
      // Index 0 is the number of ended jobs and index 1 the number of journaled columns, as the
      // caller's log message reads them.
      return new int[] {jobs, columns};
   }
}
