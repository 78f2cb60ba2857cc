// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states;

    public StateDefinition(O owner, List<Property<?>> properties, List<S> states) { this.owner = owner; this.properties = properties; this.states = states; }

    public List<S> getPossibleStates() { return states; }
    /**
     * Keeps the given order; Minecraft's StateDefinition lists properties sorted by name.
     */
    public List<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }
}
