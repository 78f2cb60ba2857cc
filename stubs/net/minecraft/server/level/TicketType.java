// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {
    private final String name;

    private TicketType(String name) { this.name = name; }

    /**
     * Ignores the comparator and timeout that the server uses.
     */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) { return new TicketType<>(name); }
    @Override public String toString() { return name; }
}
