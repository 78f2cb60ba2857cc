/*
 * Keeps fluid trail marks in step between FluidTrails and the world. HIGHEST handlers cancel fluid
 * flow, level changes, block forming, fading and lava fire whose owner is a held-still trail.
 * MONITOR handlers report to FluidTrails, with their owner, the changes that went through, and
 * report player placing, breaking and bucket use as changes made otherwise. Marks are read from a
 * chunk's persistent data when it loads. They are written back on chunk unload, world save, a
 * repeating timer, flushAll and worldUnloading, while the written map tracks which columns hold a
 * stored tag so that emptied columns get cleared. Announcing a change registers a physics listener
 * that stays until tickEnded removes it.
 */
package dev.mivovex.paper.engine;

import dev.mivovex.mc.world.FluidTrails;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Bukkit listener that keeps fluid trail marks in step with the world. Each hold* handler runs at
 * HIGHEST and cancels changes owned by a held-still trail. The matching MONITOR handler skips
 * cancelled events, so it announces only changes that went through. Marks persist in each chunk's
 * persistent data container under "mivovex:fluid_marks".
 */
final class PaperFluidTrails implements Listener {

   /**
    * First delay and period of the flush timer, in server ticks: 100 ticks is five seconds at the
    * normal 20 ticks per second.
    */
   static final int FLUSH_TICKS = 100;

   private final FluidTrails trails;
   private final Plugin plugin;
   /**
    * Per world, the packed chunk coordinates (ChunkPos.asLong) of columns whose chunk data holds a
    * marks tag, as far as load and save have seen. Worlds are compared by identity.
    */
   private final Map<ServerLevel, LongSet> written = new IdentityHashMap<>();
   /**
    * The BlockPhysicsEvent listener for the current tick, or null when none is registered;
    * announced creates it and tickEnded removes it.
    */
   private RegisteredListener physics;
   /**
    * Worlds whose hasPhysicsEvent flag announced switched on during this tick, so tickEnded knows
    * which flags to reset.
    */
   private final Set<ServerLevel> physicsOn =
      Collections.newSetFromMap(new IdentityHashMap<>());

   private PaperFluidTrails(Plugin plugin, FluidTrails trails) {
      this.plugin = Objects.requireNonNull(plugin);
      this.trails = Objects.requireNonNull(trails);
   }

   /**
    * Chunks that are already loaded get their marks read here, because ChunkLoadEvent only covers
    * chunks that load later. Bukkit's scheduler runs flush on the main thread.
    */
   static PaperFluidTrails register(Plugin plugin, FluidTrails trails) {
      PaperFluidTrails listener = new PaperFluidTrails(plugin, trails);
      Bukkit.getPluginManager().registerEvents(listener, plugin);
      for (World world : Bukkit.getWorlds()) {
         for (Chunk chunk : world.getLoadedChunks()) {
            listener.load(level(world), chunk.getX(), chunk.getZ());
         }
      }
      Bukkit.getScheduler().runTaskTimer(plugin, listener::flush, FLUSH_TICKS, FLUSH_TICKS);
      return listener;
   }

   // The physics listener stays registered until the end of the tick.
   private void announced(ServerLevel level, BlockPos pos, UUID owner) {
      // Changes with no owner are not reported and do not switch on physics events.
      if (owner == null) {
         return;
      }
      FluidTrails.eventChange(level, pos, owner);
      // Registers the physics listener at most once per tick; later announcements in the same tick
      // reuse it.
      if (physics == null) {
         // Registered straight on the handler list at LOWEST with ignoreCancelled false, so it
         // sees every physics event, cancelled or not, and reports each cell of a server world as
         // changed.
         physics = new RegisteredListener(this, (l, event) -> {
            if (event instanceof BlockPhysicsEvent changed) {
               Block physicsBlock = changed.getBlock();
               if (physicsBlock instanceof CraftBlock block
                  && block.getHandle() instanceof ServerLevel world) {
                  FluidTrails.eventCellChanged(world, block.getPosition());
               }
            }
         }, EventPriority.LOWEST, plugin, false);
         BlockPhysicsEvent.getHandlerList().register(physics);
      }
      // add returns true only the first time a world joins the set, so each world's flag is set
      // once per tick.
      if (physicsOn.add(level)) {
         // switches physics events on for this world
         level.hasPhysicsEvent = true;
      }
   }

   /**
    * Does nothing when no announcement happened this tick. Otherwise it removes the physics
    * listener and resets the flag of every world that announced switched on.
    */
   void tickEnded() {
      if (physics == null) {
         return;
      }
      BlockPhysicsEvent.getHandlerList().unregister(physics);
      physics = null;
      // Physics events stay on only while other listeners still want them.
      boolean others = BlockPhysicsEvent.getHandlerList().getRegisteredListeners().length > 0;
      for (ServerLevel level : physicsOn) {
         level.hasPhysicsEvent = others;
      }
      physicsOn.clear();
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void holdFlow(BlockFromToEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos from = pos(event.getBlock());
      if (!FluidTrails.heldStill(FluidTrails.eventOwner(level, from))) {
         return;
      }
      event.setCancelled(true);
      // Schedule a fluid tick so the held fluid is looked at again.
      tickLater(level, from);
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void flow(BlockFromToEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos from = pos(event.getBlock());
      if (level.getFluidState(from).isEmpty()) {
         return;
      }
      announced(level, pos(event.getToBlock()), FluidTrails.eventOwner(level, from));
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void holdLevel(FluidLevelChangeEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos pos = pos(event.getBlock());
      if (!FluidTrails.heldStill(FluidTrails.eventOwner(level, pos))) {
         return;
      }
      event.setCancelled(true);
      // Schedule a fluid tick so the held fluid is looked at again.
      tickLater(level, pos);
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void level(FluidLevelChangeEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos pos = pos(event.getBlock());
      announced(level, pos, FluidTrails.eventOwner(level, pos));
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void holdForm(BlockFormEvent event) {
      // formOwner can return the owner of a neighboring fluid, so a block forming next to held
      // fluid is also stopped.
      if (FluidTrails.heldStill(formOwner(event))) {
         event.setCancelled(true);
      }
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void form(BlockFormEvent event) {
      // Repeats the lookup made by holdForm, because that result is not kept.
      UUID owner = formOwner(event);
      if (owner != null) {
         announced(level(event.getBlock().getWorld()), pos(event.getBlock()), owner);
      }
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void holdFade(BlockFadeEvent event) {
      if (FluidTrails.heldStill(fadeOwner(event))) {
         event.setCancelled(true);
      }
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void fade(BlockFadeEvent event) {
      UUID owner = fadeOwner(event);
      if (owner != null) {
         announced(level(event.getBlock().getWorld()), pos(event.getBlock()), owner);
      }
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void holdFire(BlockIgniteEvent event) {
      if (FluidTrails.heldStill(fireOwner(event))) {
         event.setCancelled(true);
      }
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void fire(BlockIgniteEvent event) {
      UUID owner = fireOwner(event);
      if (owner != null) {
         announced(level(event.getBlock().getWorld()), pos(event.getBlock()), owner);
      }
   }

   /**
    * Prefers the cell's own event owner. Otherwise it scans the six neighbors in
    * Direction.values() order (DOWN, UP, NORTH, SOUTH, WEST, EAST) and returns the mark owner of
    * the first one that holds fluid and has a mark. For example, when stone forms with marked
    * water below and marked lava above, the water's owner wins because DOWN comes first. Returns
    * null when nothing matches.
    */
   private static UUID formOwner(BlockFormEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos pos = pos(event.getBlock());
      UUID owner = FluidTrails.eventOwner(level, pos);
      if (owner != null) {
         return owner;
      }
      // Otherwise the owner of a marked neighboring fluid.
      for (Direction direction : Direction.values()) {
         BlockPos next = pos.relative(direction);
         if (!level.getFluidState(next).isEmpty()) {
            owner = FluidTrails.markOwner(level, next);
            if (owner != null) {
               return owner;
            }
         }
      }
      return null;
   }

   private static UUID fadeOwner(BlockFadeEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      BlockPos pos = pos(event.getBlock());
      BlockState state = level.getBlockState(pos);
      // Melting ice belongs to the owner of its own mark.
      if (state.is(Blocks.ICE)) {
         return FluidTrails.markOwner(level, pos);
      }
      // Spreading dirt under a full fluid cell belongs to that fluid's owner.
      if (!(state.getBlock() instanceof SpreadingSnowyDirtBlock)) {
         return null;
      }
      FluidState above = level.getFluidState(pos.above());
      // Only a full fluid cell (amount 8 of 8) counts; dirt under a partial flow gets no owner.
      return above.getAmount() == 8 ? FluidTrails.markOwner(level, pos.above()) : null;
   }

   private static UUID fireOwner(BlockIgniteEvent event) {
      // Only lava ignitions with a known igniting block can have an owner; every other cause
      // returns null.
      if (event.getCause() != BlockIgniteEvent.IgniteCause.LAVA || event.getIgnitingBlock() == null) {
         return null;
      }
      // Fire lit by lava belongs to the owner of the igniting lava.
      return FluidTrails.markOwner(level(event.getBlock().getWorld()), pos(event.getIgnitingBlock()));
   }

   /**
    * Schedules the cell's own fluid to tick after that fluid's normal delay in this world, so a
    * cancelled change is tried again; an empty cell gets no tick.
    */
   private static void tickLater(ServerLevel level, BlockPos pos) {
      FluidState fluid = level.getFluidState(pos);
      if (!fluid.isEmpty()) {
         level.scheduleTick(pos, fluid.getType(), fluid.getType().getTickDelay(level));
      }
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void placed(BlockPlaceEvent event) {
      ServerLevel level = level(event.getBlock().getWorld());
      // A multi-place, such as a bed, reports every replaced block's position; a plain place
      // reports only the placed block.
      if (event instanceof BlockMultiPlaceEvent multi) {
         for (org.bukkit.block.BlockState state : multi.getReplacedBlockStates()) {
            FluidTrails.changedOtherwise(level, new BlockPos(state.getX(), state.getY(), state.getZ()));
         }
      } else {
         FluidTrails.changedOtherwise(level, pos(event.getBlock()));
      }
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void broken(BlockBreakEvent event) {
      FluidTrails.changedOtherwise(level(event.getBlock().getWorld()), pos(event.getBlock()));
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void emptied(PlayerBucketEmptyEvent event) {
      FluidTrails.changedOtherwise(level(event.getBlock().getWorld()), pos(event.getBlock()));
   }

   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void filled(PlayerBucketFillEvent event) {
      FluidTrails.changedOtherwise(level(event.getBlock().getWorld()), pos(event.getBlock()));
   }

   @EventHandler(priority = EventPriority.MONITOR)
   public void chunkLoaded(ChunkLoadEvent event) {
      load(level(event.getWorld()), event.getChunk().getX(), event.getChunk().getZ());
   }

   @EventHandler(priority = EventPriority.LOWEST)
   public void chunkUnloading(ChunkUnloadEvent event) {
      ServerLevel level = level(event.getWorld());
      int cx = event.getChunk().getX();
      int cz = event.getChunk().getZ();
      if (event.isSaveChunk()) {
         save(level, cx, cz);
      }
      LongSet columns = written.get(level);
      if (columns != null) {
         columns.remove(ChunkPos.asLong(cx, cz));
      }
   }

   @EventHandler(priority = EventPriority.LOWEST)
   public void worldSaving(WorldSaveEvent event) {
      ServerLevel level = level(event.getWorld());
      for (LongIterator it = columnsToWrite(level).iterator(); it.hasNext(); ) {
         long column = it.nextLong();
         save(level, ChunkPos.getX(column), ChunkPos.getZ(column));
      }
   }

   /**
    * Timer body; the per-world counts are discarded.
    */
   private void flush() {
      for (ServerLevel level : MinecraftServer.getServer().getAllLevels()) {
         flushWorld(level);
      }
   }

   // Writes the marks of every world back into its chunks; returns how many columns changed.
   int flushAll() {
      int changed = 0;
      for (ServerLevel level : MinecraftServer.getServer().getAllLevels()) {
         changed += flushWorld(level);
      }
      return changed;
   }

   // Writes the world's marks back and forgets its bookkeeping; returns how many columns changed.
   int worldUnloading(ServerLevel level) {
      // Flushes before forgetting written, because flushWorld still needs it to clear columns
      // whose marks are gone.
      int changed = flushWorld(level);
      written.remove(level);
      physicsOn.remove(level);
      return changed;
   }

   /**
    * Counts only the columns whose stored chunk data actually changed.
    */
   private int flushWorld(ServerLevel level) {
      int changed = 0;
      for (LongIterator it = columnsToWrite(level).iterator(); it.hasNext(); ) {
         long column = it.nextLong();
         if (save(level, ChunkPos.getX(column), ChunkPos.getZ(column))) {
            changed++;
         }
      }
      return changed;
   }

   // Columns marked now plus those written before, so marks that are gone get cleared from
   // their chunks too.
   private LongSet columnsToWrite(ServerLevel level) {
      // A new set, so adding the written columns leaves both source sets alone and save can change
      // written during the iteration. For example, a column that lost its last mark is no longer
      // listed by markedColumns but is still in written, so save runs for it and removes its tag.
      LongSet columns = new LongOpenHashSet(trails.markedColumns(level));
      LongSet before = written.get(level);
      if (before != null) {
         columns.addAll(before);
      }
      return columns;
   }

   private void load(ServerLevel level, int cx, int cz) {
      // getChunkNow gives null unless the chunk is fully loaded; in that case nothing is read.
      LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
      if (chunk == null) {
         return;
      }
      Tag marks = chunk.persistentDataContainer.getRaw().get("mivovex:fluid_marks");
      if (marks == null) {
         return;
      }
      // Recorded before handing the marks over, so a later save clears the tag if the marks are
      // gone.
      written.computeIfAbsent(level, k -> new LongOpenHashSet()).add(ChunkPos.asLong(cx, cz));
      // Hands FluidTrails a copy wrapped under the same key, so it never holds the tag object the
      // chunk still stores.
      CompoundTag data = new CompoundTag();
      data.put("mivovex:fluid_marks", marks.copy());
      FluidTrails.chunkLoaded(level, new ChunkPos(cx, cz), data);
   }

   /**
    * FluidTrails writes the column's marks into an empty compound. The chunk's stored entry is
    * then removed when none were written, or replaced when they differ. Returns true only when the
    * stored tag changed, and afterwards written lists the column exactly when a tag is stored. If
    * the chunk isn't loaded it returns false and written is left as it was.
    */
   private boolean save(ServerLevel level, int cx, int cz) {
      LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
      if (chunk == null) {
         return false;
      }
      CompoundTag data = new CompoundTag();
      FluidTrails.chunkSaved(level, new ChunkPos(cx, cz), data, chunk);
      Tag marks = data.get("mivovex:fluid_marks");
      Map<String, Tag> raw = chunk.persistentDataContainer.getRaw();
      Tag old = raw.get("mivovex:fluid_marks");
      LongSet columns = written.computeIfAbsent(level, k -> new LongOpenHashSet());
      long column = ChunkPos.asLong(cx, cz);
      if (marks == null) {
         columns.remove(column);
         if (old == null) {
            return false;
         }
         raw.remove("mivovex:fluid_marks");
      } else {
         columns.add(column);
         if (marks.equals(old)) {
            return false;
         }
         raw.put("mivovex:fluid_marks", marks);
      }
      // Makes the server write the chunk again even when no block changed.
      chunk.setUnsaved(true);
      return true;
   }

   private static ServerLevel level(World world) {
      return ((CraftWorld) world).getHandle();
   }

   private static BlockPos pos(Block block) {
      return new BlockPos(block.getX(), block.getY(), block.getZ());
   }
}
