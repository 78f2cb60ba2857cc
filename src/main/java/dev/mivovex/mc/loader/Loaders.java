package dev.mivovex.mc.loader;

import java.util.Objects;

/**
 * Static accessor for the installed server loader. The mod initializer installs the
 * implementation; consumers read it here rather than being handed it through every
 * constructor, and only touch it after installation.
 */
public final class Loaders {
    /**
     * Volatile, so that an install on one thread is seen by reads on any other thread.
     */
    private static volatile ServerLoader server;

    private Loaders() {}

    /** Install the server loader implementation; a different second one is rejected. */
    public static void installServer(ServerLoader loader) {
        Objects.requireNonNull(loader);
        // Installing the same instance again is allowed and changes nothing.
        if (server != null && server != loader) {
            throw new IllegalStateException("a server loader is already installed");
        }
        server = loader;
    }

    /** The installed server loader; throws if called before installation. */
    public static ServerLoader server() {
        // The field is read once, so the null check and the return see the same loader.
        var loader = server;
        if (loader == null) {
            throw new IllegalStateException("no server loader installed (the mod initializer runs first)");
        }
        return loader;
    }

    /** Loader metadata from whichever loader is installed. */
    public static LoaderInfo info() {
        // ServerLoader extends LoaderInfo, so this is the server loader itself and throws the same
        // way before installation.
        return server();
    }
}
