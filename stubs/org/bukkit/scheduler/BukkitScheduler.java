// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tasks run on the main thread by {@link #mainThreadHeartbeat}, once a tick. */
public class BukkitScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("Server");
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(delay, 0), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.owner == plugin) t.cancelled = true; });
    }

    public void mainThreadHeartbeat() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (BukkitTask t : tasks) {
                if (t.next <= tick) due.add(t);
            }
        }
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                LOG.warn("Task of {} generated an exception", t.owner.getName(), e);
            }
            synchronized (this) {
                // A period of zero or less runs once here; Bukkit's scheduler turns a zero period
                // into one, so such a timer repeats every tick.
                if (t.period <= 0) t.cancelled = true; else t.next = tick + t.period;
            }
        }
    }
}
