package dev.mivovex.paper.perm;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.plugin.Plugin;

/**
 * Subscribes to LuckPerms' user data recalculations. Kept in its own class that is only
 * loaded when LuckPerms is enabled, because the types below do not exist otherwise.
 */
final class LuckPermsHook {

    private LuckPermsHook() {}

    static void register(Plugin plugin, PermissionWatch watch) {
        // Throws if LuckPerms' API is not loaded; the caller catches RuntimeException and
        // LinkageError.
        LuckPerms luckPerms = LuckPermsProvider.get();
        // The subscription is tied to the plugin. The handler may run off the main thread, so it
        // only hands the UUID to recheckSoon.
        luckPerms.getEventBus().subscribe(plugin,
                UserDataRecalculateEvent.class, event -> watch.recheckSoon(event.getUser().getUniqueId()));
    }
}
