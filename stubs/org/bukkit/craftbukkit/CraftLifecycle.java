// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit;

import com.mojang.brigadier.tree.RootCommandNode;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.bukkit.plugin.Plugin;
import org.slf4j.LoggerFactory;

/**
 * Paper's lifecycle event manager for every plug-in: handlers of COMMANDS are kept until the
 * server has started, after which registering throws as in Paper. {@link #buildCommands} fires
 * COMMANDS (at start and on reload), registering the nodes in the live dispatcher.
 */
public class CraftLifecycle {
    private record Handler(Plugin plugin, LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler) {}

    private final List<Handler> handlers = new ArrayList<>();
    private boolean started;

    public LifecycleEventManager<Plugin> managerFor(Plugin plugin) {
        return new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> type, LifecycleEventHandler<? super E> handler) {
                if (started) throw new IllegalStateException("Cannot register lifecycle event handlers after the server has started");
                if (type != LifecycleEvents.COMMANDS) throw new IllegalArgumentException("Unsupported lifecycle event " + type.name());
                handlers.add(new Handler(plugin, (LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) (Object) handler));
            }
        };
    }

    public void started() { started = true; }

    public void forget(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /** Fires COMMANDS for every enabled plug-in's handlers; their literals go into the root given. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void buildCommands(RootCommandNode root) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.plugin().isEnabled()) continue;
            Commands registrar = (node, description, aliases) -> {
                root.removeCommand(node.getName());
                root.addChild(node);
                return Set.of(node.getName());
            };
            try {
                h.handler().run(() -> registrar);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("Server").error("Could not build the commands of {}", h.plugin().getName(), e);
            }
        }
    }
}
