// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * This keeps the live section, while Minecraft copies the changed block states when the packet is
 * built.
 */
public record ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) implements Packet<Object> {
}
