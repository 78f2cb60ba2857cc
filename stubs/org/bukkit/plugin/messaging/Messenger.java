// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();

    /**
     * Bukkit validates the channel name and rejects a duplicate registration; this stub adds any
     * registration unchecked.
     */
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    /** The channels still registered, incoming then outgoing (the stand-in prints them on stop). */
    @Override public String toString() {
        return incoming.stream().map(PluginMessageListenerRegistration::channel).toList() + " " + outgoing.values();
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            // An exception from a listener ends dispatch here; Bukkit logs it and goes on to the
            // remaining listeners.
            if (r.channel().equals(channel)) r.listener().onPluginMessageReceived(channel, source, message);
        }
    }
}
