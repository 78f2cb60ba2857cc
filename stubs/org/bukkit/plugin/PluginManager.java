// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginManager {
    private static final Logger LOG = LoggerFactory.getLogger("Server");
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public synchronized void removePlugin(Plugin plugin) { plugins.remove(plugin.getName(), plugin); }
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        LOG.info("Enabling {}", plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            LOG.error("Error occurred while enabling {}", plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("Disabling {}", plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            LOG.error("Error occurred while disabling {}", plugin.getName(), t);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /** Registers every method annotated with {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are registered even while the plugin is disabled, and handlers with a bad
        // signature are skipped silently; Bukkit throws IllegalPluginAccessException in the first
        // case and logs an error for the second.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<?> type = method.getParameterTypes()[0];
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            HandlerList.of(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /**
     * No thread check is made here; Paper throws IllegalStateException when an asynchronous event
     * is fired on the main thread or a synchronous one off it.
     */
    public void callEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                LOG.error("Could not pass event {} to {}", event.getEventName(), registration.getPlugin().getName(),
                        t instanceof RuntimeException && t.getCause() != null ? t.getCause() : t);
            }
        }
    }
}
