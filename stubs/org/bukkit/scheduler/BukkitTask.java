// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Has no cancel(), isCancelled() or getOwner(), unlike Bukkit's BukkitTask.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long next;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long next, long period) {
        this.owner = owner;
        this.task = task;
        this.next = next;
        this.period = period;
    }
}
