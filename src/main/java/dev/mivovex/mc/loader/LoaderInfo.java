package dev.mivovex.mc.loader;

import java.nio.file.Path;

/**
 * Loader metadata. The {@link ServerLoader} extension adds the server seams.
 */
public interface LoaderInfo {
    /**
     * Paths, version and flags all come from the installed loader.
     */
    Path configDir();
    Path gameDir();
    String modVersion();
    boolean isModLoaded(String modId);
    boolean isDevelopment();
}
