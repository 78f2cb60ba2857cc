// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft;

public final class SharedConstants {
    public static final String VERSION_STRING = "1.21.1";
    public static final int WORLD_VERSION = 3955;
}
