// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** Plain text with its siblings; styles are not rendered. */
public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    /**
     * Ignores the format and returns this unchanged; the server's version applies the format to
     * the component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }
    @Override public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }
    @Override public String toString() { return getString(); }
}
