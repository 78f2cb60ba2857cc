// Stand-in for the LuckPerms plug-in: the API jar is real; this answers the calls Mivovex makes (provider, event bus, UserDataRecalculateEvent).
package me.lucko.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.plugin.java.JavaPlugin;

/** The LuckPerms plug-in; the host adds and enables it when asked, which registers the API provider. */
public class LuckPermsPlugin extends JavaPlugin {
    /** owner: the plug-in given to subscribe (null when none was); its subscriptions end when it is disabled, as LuckPerms does. */
    private record Subscription(Object owner, Class<?> type, Consumer<Object> handler) {}

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        EventBus bus = proxy(EventBus.class, (name, args) -> {
            // Only subscribe is answered; any other EventBus method throws
            // UnsupportedOperationException here, unlike in LuckPerms.
            if (!name.equals("subscribe")) throw new UnsupportedOperationException(name);
            @SuppressWarnings("unchecked")
            Subscription s = new Subscription(args.length > 2 ? args[0] : null, (Class<?>) args[args.length - 2], (Consumer<Object>) args[args.length - 1]);
            subscriptions.add(s);
            return proxy(EventSubscription.class, (n, a) -> {
                if (!n.equals("close")) throw new UnsupportedOperationException(n);
                subscriptions.remove(s);
                return null;
            });
        });
        api = proxy(LuckPerms.class, (name, args) -> {
            // The API answers only getEventBus; every other LuckPerms call throws here.
            if (name.equals("getEventBus")) return bus;
            throw new UnsupportedOperationException(name);
        });
        provider("register", api);
    }

    @Override
    public void onDisable() {
        provider("unregister");
        subscriptions.clear();
    }

    /** Delivers a UserDataRecalculateEvent for the user to every subscriber, off the main thread as LuckPerms does. */
    public Thread recalculate(UUID id, String name) {
        // The user answers only its id and name; other User methods throw.
        User user = proxy(User.class, (n, a) -> switch (n) {
            case "getUniqueId" -> id;
            case "getUsername" -> name;
            default -> throw new UnsupportedOperationException(n);
        });
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (n, a) -> switch (n) {
            case "getUser" -> user;
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> throw new UnsupportedOperationException(n);
        });
        Thread thread = new Thread(() -> {
            subscriptions.removeIf(s -> s.owner() instanceof org.bukkit.plugin.Plugin p && !p.isEnabled());
            for (Subscription s : subscriptions) {
                // A handler that throws ends this thread and skips the remaining subscribers;
                // LuckPerms logs the failure and goes on.
                if (s.type().isAssignableFrom(UserDataRecalculateEvent.class)) s.handler().accept(event);
            }
        }, "luckperms-worker");
        thread.start();
        return thread;
    }

    private static void provider(String method, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            case "toString" -> type.getSimpleName();
            default -> answer.apply(method.getName(), args == null ? new Object[0] : args);
        }));
    }
}
