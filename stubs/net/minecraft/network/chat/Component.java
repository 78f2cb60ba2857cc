// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    @Override String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
}
