// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.LivingEntity;

public class WitherBoss extends LivingEntity {
}
