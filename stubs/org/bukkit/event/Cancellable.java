// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
