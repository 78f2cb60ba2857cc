// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    protected LivingEntity() {}

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
