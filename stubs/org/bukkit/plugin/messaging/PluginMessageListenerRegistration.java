// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public record PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) {
}
