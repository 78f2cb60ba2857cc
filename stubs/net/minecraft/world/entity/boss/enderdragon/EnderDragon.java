// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.LivingEntity;

public class EnderDragon extends LivingEntity {
}
