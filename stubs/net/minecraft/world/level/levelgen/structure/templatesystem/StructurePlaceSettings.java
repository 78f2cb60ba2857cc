// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * Both setters discard what Minecraft stores.
 */
public class StructurePlaceSettings {
    public StructurePlaceSettings setMirror(Mirror mirror) { return this; }
    public StructurePlaceSettings setRotation(Rotation rotation) { return this; }
}
