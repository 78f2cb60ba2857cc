package dev.mivovex.server.engine;

/**
 * The permission nodes the engine gates, each with its node string and the operator level a
 * player falls back on when no permission plug-in answers for the node.
 */
public enum Perm {
    /** The {@code /mivovex} root and the editor connection. */
    USE("mivovex.use", 2),
    /** Everything: operator commands and every node below. */
    ADMIN("mivovex.admin", 4),
    /** Region jobs: fill, biome fill, paste. */
    EDIT("mivovex.edit", 2),
    /** Brush strokes. */
    BRUSH("mivovex.brush", 2),
    /** Undo, redo and history overwrite. */
    HISTORY("mivovex.history", 2),
    /** Clipboards and the schematic library. */
    CLIPBOARD("mivovex.clipboard", 2),
    /** Scatter previews and commits. */
    SCATTER("mivovex.scatter", 2),
    /** Entity capture, paste and edits. */
    ENTITIES("mivovex.entities", 2),
    /** Single-block and entity tinkering. */
    TINKER("mivovex.tinker", 2),
    /** Builder mode. */
    BUILDER("mivovex.builder", 2),
    /** Navigation jumps. */
    NAVIGATE("mivovex.navigate", 2),
    /** Writing operator-only NBT (command blocks and the like). */
    OPERATOR_NBT("mivovex.nbt.operator", 4);

    private final String node;
    private final int opLevel;

    Perm(String node, int opLevel) {
        this.node = node;
        this.opLevel = opLevel;
    }

    /** The permission node string. */
    public String node() { return node; }

    /** The operator level that grants this node when nothing else answers. */
    public int opLevel() { return opLevel; }

    /** This node's bit in the client's permission mask. */
    public int bit() { return 1 << ordinal(); }
}
