// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.plugin;

import java.io.File;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import org.bukkit.Server;

/**
 * Unlike Bukkit's Plugin, this stub does not extend TabExecutor.
 */
public interface Plugin extends LifecycleEventOwner {
    String getName();
    File getDataFolder();
    boolean isEnabled();
    Server getServer();
}
