// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class (and of its subclasses without a list of their own), by priority. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is kept twice here and so runs twice; Bukkit's HandlerList
        // throws IllegalStateException for it instead.
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(RegisteredListener listener) {
        listeners.remove(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
        bake();
    }

    private void bake() {
        baked = listeners.stream().sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(h -> h.unregister(plugin));
    }

    /** The list of the nearest class from the given one up that declares a static getHandlerList(). */
    public static HandlerList of(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // not declared here; look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit's plugin manager throws IllegalPluginAccessException when an event has no handler
        // list, where this throws IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }
}
