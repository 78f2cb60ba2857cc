// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

/**
 * Constants only; the server's enum also has mirror and getRotation methods.
 */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
