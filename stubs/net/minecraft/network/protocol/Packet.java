// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
