package dev.mivovex.paper;

import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.net.ServerNet;
import dev.mivovex.mc.world.McInternals;
import dev.mivovex.paper.command.PaperCommands;
import dev.mivovex.paper.engine.PaperEditHost;
import dev.mivovex.paper.nms.PaperAccess;
import dev.mivovex.paper.perm.MivovexProtection;
import dev.mivovex.protocol.v2.ProtocolV2;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Mivovex Paper plugin: checks the Minecraft version, wires the Paper
 * loader into the server lifecycle, starts the edit host and registers the
 * commands.
 */
public final class MivovexPlugin extends JavaPlugin {

    /**
     * Set in onLoad and never cleared here, so instance() keeps returning this plugin after
     * onDisable.
     */
    private static volatile MivovexPlugin instance;

    private PaperServerLoader loader;
    private volatile PaperEditHost host;
    private final Optional<DevExtras> extras = DevExtras.find();
    /**
     * Empty until onLoad runs the version check; once present, onEnable disables the plugin and
     * onDisable does nothing.
     */
    private Optional<String> refusal = Optional.empty();

    /** The Paper loader; null until the plugin has loaded, and when the version check refused it. */
    public PaperServerLoader loader() {
        return loader;
    }

    /** The loaded plugin; only valid once the server has loaded it. */
    public static MivovexPlugin instance() {
        MivovexPlugin plugin = instance;
        if (plugin == null) {
            throw new IllegalStateException("Mivovex is not loaded");
        }
        return plugin;
    }

    @Override
    public void onLoad() {
        // Set before the version check, so instance() succeeds even when the version was refused.
        instance = this;
        refusal = MinecraftVersionGuard.refusalFor(MinecraftVersionGuard::builtFor,
                Bukkit::getMinecraftVersion);
        if (refusal.isPresent()) {
            Mivovex.LOG.error(refusal.get());
            return;
        }
        // Install the NMS access before the loader that relies on it.
        McInternals.install(PaperAccess.INSTANCE);
        loader = new PaperServerLoader(this);
        loader.install();
    }

    @Override
    public void onEnable() {
        // A null loader with no refusal means onLoad did not get as far as creating the loader.
        if (refusal.isPresent() || loader == null) {
            if (refusal.isEmpty()) {
                Mivovex.LOG.error("Mivovex for Paper was not set up when the server loaded it, so it stays disabled");
            }
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        var server = MinecraftServer.getServer();
        Mivovex.LOG.info("Mivovex for Paper {} enabling (engine {}, protocol {}, s2c through {})",
                Mivovex.productBuildId(), Mivovex.buildId(),
                ProtocolV2.VERSION,
                loader.sendsThroughNms() ? "NMS packets" : "the Bukkit Messenger");
        loader.enable();
        loader.fireStarting(server);
        host = PaperEditHost.start(this, server, loader,
                MivovexProtection.detect());
        // The command tree is registered again on every rebuild of the dispatcher.
        var commands = new PaperCommands(() -> host, extras);
        loader.onCommands(commands::register);
        loader.registerCommandsOnEveryBuild();
        loader.fireStarted(server);
        extras.ifPresent(dev -> dev.started(host));
    }

    @Override
    public void onDisable() {
        if (refusal.isPresent()) {
            return;
        }
        extras.ifPresent(DevExtras::disabling);
        var server = MinecraftServer.getServer();
        if (loader == null) return;
        // Nested finally blocks: fireStopped runs even if fireStopping throws, and the network
        // uninstall and loader disable run even if both throw.
        try {
            loader.fireStopping(server);
        } finally {
            try {
                loader.fireStopped(server);
            } finally {
                ServerNet.uninstall();
                loader.disable();
            }
        }
        // Only reached when no stop step threw.
        host = null;
    }
}
