// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) { super(name, Boolean.class, List.of(true, false)); }
    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
    @Override public String getName(Boolean value) { return value.toString(); }
}
