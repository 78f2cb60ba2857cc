// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class EvokerFangs extends Entity {
}
