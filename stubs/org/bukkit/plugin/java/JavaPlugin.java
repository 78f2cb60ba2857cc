// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.plugin.java;

import java.io.File;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** A plug-in the host set up with {@link #init} before onLoad; enabling and disabling go through the plugin manager. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private LifecycleEventManager<Plugin> lifecycle;
    private boolean enabled;

    public final void init(Server server, PluginMeta meta, File dataFolder, LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.lifecycle = lifecycle;
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return meta.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final boolean isEnabled() { return enabled; }
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }

    /** Sets the state first, then runs onEnable or onDisable, as Bukkit does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /**
     * Scans the registered plugins for one whose class shares the type's class loader; Bukkit
     * instead takes the plugin from that class loader directly.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin java && java.getClass().getClassLoader() == type.getClassLoader()) return java;
        }
        throw new IllegalArgumentException(type + " is not provided by a plugin");
    }
}
