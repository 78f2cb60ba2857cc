// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.sounds;

public final class SoundEvent {
    public static final SoundEvent PLACE = new SoundEvent();
}
