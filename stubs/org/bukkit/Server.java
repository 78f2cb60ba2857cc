// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final String minecraftVersion;
    private final Thread primaryThread;

    public Server(String minecraftVersion, Thread primaryThread) {
        this.minecraftVersion = minecraftVersion;
        this.primaryThread = primaryThread;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }
    public synchronized void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    public synchronized void removePlayer(Player player) { players.remove(player.getUniqueId()); }
    public List<World> getWorlds() { return worlds; }
    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }
    public String getMinecraftVersion() { return minecraftVersion; }
}
