// Stand-in for the Minecraft 1.21.1 server (Mojang names): only the members Mivovex calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
