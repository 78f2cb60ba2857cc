// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft;

public enum ChatFormatting {
    YELLOW
}
