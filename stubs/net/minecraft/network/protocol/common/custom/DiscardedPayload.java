// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.ResourceLocation;

public record DiscardedPayload(ResourceLocation id, ByteBuf data) implements CustomPacketPayload {
}
