package dev.mivovex.paper.engine;

import dev.mivovex.server.engine.impl.EngineEditService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the undo history ahead of Paper's chunk saves where Bukkit offers a
 * hook:
 *
 * <ul>
 *   <li>{@link ChunkUnloadEvent}: a saving unload protects its chunk through
 *       {@code beforeChunkSave};</li>
 *   <li>{@link WorldSaveEvent}: a full world save protects every loaded chunk;
 *       a save raised from inside {@code ServerLevel.saveIncrementally} only
 *       saves the open history instead;</li>
 *   <li>a timer saves open jobs every {@value #SAVE_TICKS} ticks.</li>
 * </ul>
 *
 * <p>Each kind of save is counted, and a hook that could not protect its chunk
 * is logged once.</p>
 */
final class HistorySaveHooks implements Listener {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /**
     * At the normal 20 ticks per second this is one save a second.
     */
    static final int SAVE_TICKS = 20;

    private final EngineEditService<ServerPlayer, ServerLevel> service;
    private final AtomicLong unloadSaves = new AtomicLong();
    private final AtomicLong worldSaves = new AtomicLong();
    private final AtomicLong periodicSaves = new AtomicLong();
    private final AtomicBoolean offThreadLogged = new AtomicBoolean();

    private HistorySaveHooks(EngineEditService<ServerPlayer, ServerLevel> service) {
        this.service = service;
    }

    static HistorySaveHooks register(Plugin plugin,
                                     EngineEditService<ServerPlayer, ServerLevel> service) {
        HistorySaveHooks hooks = new HistorySaveHooks(service);
        Bukkit.getPluginManager().registerEvents(hooks, plugin);
        // First run comes after SAVE_TICKS ticks, then one every SAVE_TICKS ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, hooks::saveOpenJobs, SAVE_TICKS, SAVE_TICKS);
        // The crash-window notice is logged only when the history is persistent.
        if (service.historyService().persistent()) {
            LOG.info("Mivovex: undo history on Paper is written ahead of chunk unloads and full world saves; "
                    + "Paper's incremental chunk autosave has no hook, so after a crash a chunk it saved can hold up to "
                    + "about the last {} s (jobs) or {} s (brush strokes) of edits without undo, more if the history "
                    + "writer is behind",
                    1, 5);
        }
        return hooks;
    }

    /**
     * LOWEST runs before other listeners, and the chunk itself is written after the event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // An unload that does not save writes no chunk, so there is nothing to protect.
        if (!event.isSaveChunk()) {
            return;
        }
        ServerLevel level = ((CraftWorld) event.getWorld()).getHandle();
        Chunk chunk = event.getChunk();
        // Only the first unload, counted atomically, logs the notice.
        if (unloadSaves.incrementAndGet() == 1) {
            LOG.info("Mivovex: the chunk-unload history hook ran (first unload)");
        }
        // false means the chunk was not protected; the log message treats this as an off-thread
        // call.
        if (!service.beforeChunkSave(level, chunk.getX(), chunk.getZ())) {
            offThread();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onWorldSave(WorldSaveEvent event) {
        // Incremental saves are counted as periodic, not as world saves, and skip the chunk loop.
        if (fromPeriodicSave()) {
            periodicSaves.incrementAndGet();
            // The incremental autosave writes chunks without the per-chunk hook;
            // save the open history now instead.
            service.saveOpenNow();
            return;
        }
        ServerLevel level = ((CraftWorld) event.getWorld()).getHandle();
        // Counted before the loop, so only the first full save logs its column count.
        long saves = worldSaves.incrementAndGet();
        int columns = 0;
        for (Chunk chunk : event.getWorld().getLoadedChunks()) {
            if (!service.beforeChunkSave(level, chunk.getX(), chunk.getZ())) {
                offThread();
            }
            columns++;
        }
        if (saves == 1) {
            LOG.info("Mivovex: the world-save history hook ran ({}, {} loaded columns)", event.getWorld().getName(), columns);
        }
    }

    /**
     * Whether this save runs inside {@code ServerLevel.saveIncrementally},
     * looked for within the nearest 16 stack frames.
     */
    private static boolean fromPeriodicSave() {
        String level = ServerLevel.class.getName();
        // Only the nearest 16 frames are checked; a deeper saveIncrementally caller is handled as
        // a full world save.
        return StackWalker.getInstance().walk(frames -> frames.limit(16)
                .anyMatch(frame -> frame.getClassName().equals(level)
                        && frame.getMethodName().equals("saveIncrementally")));
    }

    private void offThread() {
        // compareAndSet lets only the first caller log, even across threads.
        if (offThreadLogged.compareAndSet(false, true)) {
            LOG.warn("Mivovex: a chunk-save history hook ran off the server thread and did not protect its chunk (logged once)");
        }
    }

    /** Measured fire counts: {@code [unload saves, world saves, periodic saves]}. */
    long[] counts() {
        // The three counters are read one after another, not as one atomic snapshot.
        return new long[] {unloadSaves.get(), worldSaves.get(), periodicSaves.get()};
    }

    private void saveOpenJobs() {
        service.historyService().saveOpen();
    }
}
