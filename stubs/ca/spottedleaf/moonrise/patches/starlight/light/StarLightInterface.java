// Stand-in for Paper's Moonrise/concurrentutil light queue (1.21.1).
package ca.spottedleaf.moonrise.patches.starlight.light;

import ca.spottedleaf.concurrentutil.executor.standard.PrioritisedExecutor;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;

/** The stand-in has no light to compute: a queued light task runs at once, and so do the tasks behind it. */
public class StarLightInterface {
    private final ServerLightQueue queue = new ServerLightQueue();

    public ServerLightQueue getServerLightQueue() { return queue; }

    public static final class ServerLightQueue {
        public ServerChunkTasks queueChunkLightTask(ChunkPos pos, BooleanSupplier lightTask, PrioritisedExecutor.Priority priority) {
            lightTask.getAsBoolean();
            // The chunk position and priority are ignored, and each call returns a new holder.
            return new ServerChunkTasks();
        }

        public static final class ServerChunkTasks {
            public boolean queueOrRunTask(Runnable task) {
                task.run();
                return true;
            }
        }
    }
}
