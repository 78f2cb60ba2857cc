// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class PrimedTnt extends Entity {
}
