package dev.mivovex.core.state;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.transform.CubeTurn;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A precomputed table: for every state of a {@link StateSpace} and each of the tips
 * {@link CubeTurn.Tip#PITCH} and {@link CubeTurn.Tip#ROLL}, the state it turns into, read through a
 * {@link VerticalFlip.StateView}.
 *
 * <p>Each entry also records how the state turns: <em>turned</em> when the rules turn it,
 * <em>kept</em> when it stays as it is, and <em>unknown-properties</em> when the block is not
 * vanilla and carries a property no vanilla block has.</p>
 *
 * <p>At {@link CubeTurn.Tip#NONE} every state answers itself.</p>
 */
public final class StateTips {

    /** How the target state was produced; see {@link #kind}. */
    public static final int TURNS = 0, KEPT = 1, UNKNOWN_PROPERTIES = 2;

    /** The namespace of vanilla block ids. */
    public static final String VANILLA_NAMESPACE = "minecraft";

    /** A table with no entries: every state tips into itself. */
    public static final StateTips NONE = new StateTips(null, null, null, true, 0L);

    /** Tells whether a state keeps its collision shape under a tip. */
    public interface Shapes {

        /** Every state keeps its shape. */
        Shapes ANY = (h, tip) -> true;

        /** Whether state {@code h} tipped by {@code tip} still has the same collision shape. */
        boolean keepsShape(int h, CubeTurn.Tip tip);
    }

    /** The six direction names, and the four horizontal ones in clockwise order. */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west", "up", "down");
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");

    /** Properties whose presence keeps a state as it is. */
    private static final Set<String> KEPT_PROPERTIES = Set.of(
            "rotation", "drag", "hanging", "vertical_direction", "attachment");

    /**
     * Both tables are null only in NONE, and every lookup checks for that first.
     */
    private final int[][] tipped;   // the tipped state, per tip and state
    /**
     * Entries never written stay 0, which is TURNS.
     */
    private final byte[][] kinds;   // the kind of each entry, per tip and state
    private final BitSet modded;     // blocks outside the vanilla namespace; null when all are vanilla
    private final boolean moddedEnabled;
    private final long buildNanos;

    private StateTips(int[][] tipped, byte[][] kinds, BitSet modded, boolean moddedEnabled,
                      long buildNanos) {
        this.tipped = tipped;
        this.kinds = kinds;
        this.modded = modded;
        this.moddedEnabled = moddedEnabled;
        this.buildNanos = buildNanos;
    }

    /**
     * Builds the table for {@code space}, reading its states through {@code view} and tipping them
     * with {@code hints}.
     */
    public static StateTips build(StateSpace space, VerticalFlip.StateView view,
                                  VerticalFlip.Hints hints) {
        return build(space, view, hints, Shapes.ANY);
    }

    /** Builds the table, keeping states that {@code shapes} says would change their collision shape. */
    public static StateTips build(StateSpace space, VerticalFlip.StateView view,
                                  VerticalFlip.Hints hints, Shapes shapes) {
        Objects.requireNonNull(shapes);
        Objects.requireNonNull(space);
        Objects.requireNonNull(view);
        Objects.requireNonNull(hints);
        long started = System.nanoTime();
        int size = space.size();
        // With a size of zero the rows are empty, and every lookup answers the state itself.
        int[][] tipped = new int[2][size];
        byte[][] kinds = new byte[2][size];
        BitSet modded = new BitSet(size);
        // Resolve each block's namespace once, and collect the property names vanilla blocks use.
        String[] namespaces = new String[size];
        Set<String> known = new HashSet<>();
        for (int h = 0; h < size; h++) {
            tipped[0][h] = h; // by default every state tips into itself
            tipped[1][h] = h;
            // A block id whose namespace cannot be read, including one with no colon, lands in the
            // catch. Its state is then kept under both tips and skipped in the second pass.
            try {
                namespaces[h] = namespace(space.blockId(h));
                if (namespaces[h].equals(VANILLA_NAMESPACE)) {
                    // Only vanilla states add to the known property names that modded states are
                    // checked against below.
                    known.addAll(view.names(h));
                } else {
                    modded.set(h);
                }
            } catch (RuntimeException thirdParty) {
                namespaces[h] = null; // the block id cannot be read: its states are kept
                kinds[0][h] = KEPT;
                kinds[1][h] = KEPT;
            }
        }
        // A second pass, because the check for unknown properties needs the names of every vanilla
        // state first. In a single loop, a modded state listed before the vanilla block that names
        // the same property would be flagged.
        for (int h = 0; h < size; h++) {
            if (namespaces[h] == null) {
                continue;
            }
            for (CubeTurn.Tip tip : List.of(CubeTurn.Tip.PITCH, CubeTurn.Tip.ROLL)) {
                // Rows are indexed by tip ordinal minus one, so PITCH and ROLL must be the two
                // ordinals right after NONE.
                int t = tip.ordinal() - 1;
                try {
                    Collection<String> names = view.names(h);
                    int[] result = tipOf(view, hints, h, names, tip);
                    // Only a state that tips into itself is checked against its shape; a state
                    // that tips into another state is not.
                    if (result[0] == h && result[1] == TURNS && !shapes.keepsShape(h, tip)) {
                        // The state stays the same, but its shape would not: count it as kept.
                        result = new int[] {h, KEPT};
                    }
                    if (result[0] < 0 || result[0] >= size) {
                        result = new int[] {h, KEPT}; // a rule handed back a state outside the space
                    }
                    tipped[t][h] = result[0];
                    kinds[t][h] = (byte) result[1];
                    // A turned modded state with a property no vanilla block has.
                    if (result[1] == TURNS
                            && !namespaces[h].equals(VANILLA_NAMESPACE) && !known.containsAll(names)) {
                        kinds[t][h] = UNKNOWN_PROPERTIES;
                    }
                } catch (RuntimeException storedOrThirdParty) {
                    // The state could not be read: keep it untouched.
                    tipped[t][h] = h;
                    kinds[t][h] = KEPT;
                }
            }
        }
        // An all-vanilla space stores no bitset, so tip and kind skip the modded check. A new
        // table starts with modded blocks enabled.
        return new StateTips(tipped, kinds,
                modded.isEmpty() ? null : modded, true, System.nanoTime() - started);
    }

    /** Builds the table reading the states of {@code space} directly. */
    public static StateTips build(StateSpace space, VerticalFlip.Hints hints) {
        return build(space, VerticalFlip.StateView.of(space), hints);
    }

    /** The same table answering under the given policy for blocks outside the vanilla namespace. */
    public StateTips moddedEnabled(boolean on) {
        // The arrays are shared with this table, not copied; nothing writes them after build.
        return on == moddedEnabled ? this : new StateTips(tipped, kinds, modded, on, buildNanos);
    }

    public boolean moddedEnabled() {
        return moddedEnabled;
    }

    /**
     * The state this state tips into under {@code tip}; itself at {@link CubeTurn.Tip#NONE}, for
     * states outside the table, and for modded blocks while they are disabled.
     */
    public int tip(int h, CubeTurn.Tip tip) {
        // NONE, the empty table and indices outside it all answer the state itself.
        if (tip == CubeTurn.Tip.NONE || tipped == null || h < 0 || h >= tipped[0].length) {
            return h;
        }
        if (!moddedEnabled && modded != null && modded.get(h)) {
            return h;
        }
        return tipped[tip.ordinal() - 1][h];
    }

    /**
     * How {@link #tip} answered for {@code h}: {@link #TURNS}, {@link #KEPT} or
     * {@link #UNKNOWN_PROPERTIES}. Always {@link #KEPT} for modded blocks while they are disabled.
     */
    public int kind(int h, CubeTurn.Tip tip) {
        // The same cases report TURNS, not KEPT.
        if (tip == CubeTurn.Tip.NONE || kinds == null || h < 0 || h >= kinds[0].length) {
            return TURNS;
        }
        if (!moddedEnabled && modded != null && modded.get(h)) {
            return KEPT;
        }
        return kinds[tip.ordinal() - 1][h];
    }

    /** The number of entries marked kept. */
    public int keptStates() {
        return count(KEPT);
    }

    /** The number of entries marked as having unknown properties. */
    public int unknownStates() {
        return count(UNKNOWN_PROPERTIES);
    }

    /** How long the build took, in nanoseconds. */
    public long buildNanos() {
        return buildNanos;
    }

    @Override
    public String toString() {
        return "StateTips[" + keptStates() + " kept, " + unknownStates() + " with unknown properties]";
    }

    /**
     * Counts both rows, so a state kept under PITCH and ROLL counts twice. Stored kinds are
     * counted whatever the modded policy, unlike what kind answers.
     */
    private int count(int kind) {
        if (kinds == null) {
            return 0;
        }
        int n = 0;
        for (byte[] row : kinds) {
            for (byte k : row) {
                if (k == kind) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The tipped state of a single state and its kind, reading its properties through {@code view}.
     */
    static int[] tipOf(VerticalFlip.StateView view, VerticalFlip.Hints hints, int h,
                       Collection<String> names, CubeTurn.Tip tip) {
        // The checks run in order and the first match decides, so the upright hint and the kept
        // properties win over every shape rule below.
        if (hints.upright(h)) {
            return kept(h);
        }
        for (String name : names) {
            if (KEPT_PROPERTIES.contains(name)) {
                return kept(h);
            }
        }
        // Two-cell halves and slabs are kept.
        String half = names.contains("half") ? view.value(h, "half") : null;
        if ("upper".equals(half) || "lower".equals(half)) {
            return kept(h);
        }
        // Any other type value falls through to the rules below.
        String type = names.contains("type") ? view.value(h, "type") : null;
        if ("top".equals(type) || "bottom".equals(type)) {
            return kept(h);
        }
        boolean upDownHalf = "top".equals(half) || "bottom".equals(half);
        // A stair.
        if (upDownHalf && names.contains("facing") && names.contains("shape")) {
            return stairs(view, h, tip);
        }
        // A trapdoor.
        if (upDownHalf && names.contains("facing") && names.contains("open")) {
            return trapdoor(view, h, tip);
        }
        // Other top/bottom blocks are kept.
        if (upDownHalf) {
            return kept(h);
        }
        // A block mounted on a floor, wall or ceiling.
        if (names.contains("face") && names.contains("facing")) {
            return face(view, h, tip);
        }
        int result = h;
        boolean aware = false; // whether a turned value involves the vertical
        boolean faces = false; // whether the state carries any of the six directional properties
        // Values are always read from the original state h while changes pile up in result, so
        // each property turns from its own original value.
        for (String name : List.copyOf(names)) {
            String value = view.value(h, name);
            if (value == null) {
                continue;
            }
            String next;
            switch (name) {
                case "facing" -> {
                    next = direction(tip, value);
                    if (next == null) {
                        continue; // not one of the six directions: left untouched
                    }
                    aware |= vertical(value) || vertical(next);
                }
                case "axis", "horizontal_axis" -> {
                    next = axis(tip, value);
                    if (next == null) {
                        continue;
                    }
                    aware |= value.equals("y") || next.equals("y");
                }
                // Unlike facing and axis, an orientation that cannot be turned keeps the whole
                // state, and any orientation counts as involving the vertical.
                case "orientation" -> {
                    next = orientation(tip, value);
                    if (next == null) {
                        return kept(h);
                    }
                    aware = true;
                }
                default -> {
                    faces |= DIRECTIONS.contains(name);
                    continue; // directional properties are turned together below
                }
            }
            if (next.equals(value)) {
                continue;
            }
            result = view.with(result, name, next);
            if (result < 0) {
                return kept(h); // the turned value cannot be represented
            }
        }
        // Run after the loop, so the directional properties are written into the state whose
        // facing, axis and orientation are already turned.
        if (faces) {
            int[] turned = faces(view, h, result, names, tip);
            if (turned == null) {
                return kept(h); // the directional properties could not be turned
            }
            result = turned[0];
            // faces reports KEPT in its second slot when a set direction touched the vertical, so
            // any nonzero value means vertical.
            aware |= turned[1] != 0;
        }
        // A lopsided block whose turn touched nothing vertical is kept.
        if (!aware && hints.lopsided(h)) {
            return kept(h);
        }
        return new int[] {result, TURNS};
    }

    /** The answer for a state that is kept as it is. */
    private static int[] kept(int h) {
        return new int[] {h, KEPT};
    }

    /**
     * The six directional properties of a state, turned: each value moves to its tipped direction.
     * Returns the tipped state and whether a set direction involved the vertical, or {@code null}
     * when the properties cannot be turned.
     */
    private static int[] faces(VerticalFlip.StateView view, int h, int result,
                               Collection<String> names, CubeTurn.Tip tip) {
        // booleans goes false once any direction reads "none"; any other non-boolean value aborts
        // at once.
        boolean booleans = true;
        Map<String, Boolean> before = new HashMap<>();
        for (String d : DIRECTIONS) {
            if (names.contains(d)) {
                String value = view.value(h, d);
                if ("true".equals(value)) {
                    before.put(d, true);
                } else if ("false".equals(value)) {
                    before.put(d, false);
                } else {
                    booleans = false;
                    if (!"none".equals(value)) {
                        return null; // neither a boolean nor "none"
                    }
                }
            }
        }
        if (!booleans) {
            // Some values are "none": only acceptable while no direction is set.
            return before.containsValue(Boolean.TRUE) ? null : new int[] {result, TURNS};
        }
        boolean aware = false;
        int out = result;
        // Reads come from before, taken from h, so a target written earlier in this loop never
        // feeds a later direction.
        for (String d : DIRECTIONS) {
            // A direction the state lacks counts as unset.
            boolean on = before.getOrDefault(d, false);
            String to = direction(tip, d);
            aware |= on && (vertical(d) || vertical(to));
            if (!names.contains(to)) {
                if (on) {
                    return null; // a set direction would move to a property the state lacks
                }
                continue;
            }
            String value = Boolean.toString(on);
            if (!value.equals(view.value(out, to))) {
                out = view.with(out, to, value);
            }
            if (out < 0) {
                return null;
            }
        }
        // The second slot is a flag coded as a kind: KEPT means a set direction moved to or from
        // the vertical, TURNS means none did.
        return new int[] {out, aware ? KEPT : TURNS};
    }

    private static final List<String> STAIR_SHAPES =
            List.of("straight", "inner_left", "inner_right", "outer_left", "outer_right");

    /**
     * A stair's tipped state: its eighth-cells are turned, and the representable stair state whose
     * eighth-cells differ in the fewest bits is chosen. Turned when it matches exactly, kept otherwise.
     */
    private static int[] stairs(VerticalFlip.StateView view, int h, CubeTurn.Tip tip) {
        String facing = view.value(h, "facing");
        String shape = view.value(h, "shape");
        // Only a horizontal facing and one of the five shapes reach stairEighths, which reads
        // nothing else.
        if (!HORIZONTAL.contains(facing) || !STAIR_SHAPES.contains(shape)) {
            return kept(h);
        }
        // half is top or bottom here, since tipOf calls this only for those.
        int target = turnEighths(stairEighths(facing, view.value(h, "half"), shape), tip);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        // All 40 combinations of facing, half and shape are tried. The strict comparison keeps the
        // first one found at a given distance, and the distance is checked before any state is
        // built.
        for (String f : HORIZONTAL) {
            for (String half : List.of("bottom", "top")) {
                for (String s : STAIR_SHAPES) {
                    int distance = Integer.bitCount(stairEighths(f, half, s) ^ target);
                    if (distance >= bestDistance) {
                        continue;
                    }
                    int candidate = view.with(h, "facing", f);
                    if (candidate >= 0) {
                        candidate = view.with(candidate, "half", half);
                    }
                    if (candidate >= 0) {
                        candidate = view.with(candidate, "shape", s);
                    }
                    if (candidate < 0) {
                        continue;
                    }
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (best < 0) {
            return kept(h); // no stair state could be represented
        }
        return new int[] {best, bestDistance == 0 ? TURNS : KEPT};
    }

    /**
     * The stair's solid eighth-cells as bits ({@code x<<2 | y<<1 | z}): its half in full, plus the
     * back quarter, widened by a side quarter for the inner shapes and narrowed to the corner for
     * the outer ones.
     */
    static int stairEighths(String facing, String half, String shape) {
        // For facing north and half bottom: base 0x33 (the y=0 cells) and back 0x55 (the z=0
        // cells) give straight 0x77, six cells. inner_left adds west 0x0F for 0x7F, seven cells.
        // outer_left adds only 0x55 & 0x0F = 0x05 for 0x37, five cells.
        int base = side(half.equals("top") ? "up" : "down");
        int back = side(facing);
        return switch (shape) {
            case "inner_left" -> base | back | side(counterClockwise(facing));
            case "inner_right" -> base | back | side(clockwise(facing));
            case "outer_left" -> base | (back & side(counterClockwise(facing)));
            case "outer_right" -> base | (back & side(clockwise(facing)));
            default -> base | back;
        };
    }

    /** The four eighth-cells on the given side of the cell, bit {@code x<<2 | y<<1 | z}. */
    private static int side(String direction) {
        // Bit i is the cell at corner coordinates 2x-1, 2y-1, 2z-1, and it is on the side when it
        // matches the direction's nonzero component: side("down") is 0x33, side("up") is 0xCC.
        // Only the six directions work; any other fails on the null vector.
        int[] v = vector(direction);
        int bits = 0;
        for (int i = 0; i < 8; i++) {
            int x = (i >> 2) & 1;
            int y = (i >> 1) & 1;
            int z = i & 1;
            if ((v[0] != 0 && 2 * x - 1 == v[0])
                    || (v[1] != 0 && 2 * y - 1 == v[1])
                    || (v[2] != 0 && 2 * z - 1 == v[2])) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    /** Turns eighth-cell bits by the tip. */
    static int turnEighths(int eighths, CubeTurn.Tip tip) {
        int out = 0;
        for (int i = 0; i < 8; i++) {
            if ((eighths & (1 << i)) != 0) {
                // Cell centres are taken as ±1 on each axis and (v+1)/2 maps them back to 0 or 1,
                // so tip.apply must return ±1 components for these inputs.
                int[] v = tip.apply(2 * ((i >> 2) & 1) - 1, 2 * ((i >> 1) & 1) - 1, 2 * (i & 1) - 1);
                out |= 1 << (((v[0] + 1) / 2) << 2 | ((v[1] + 1) / 2) << 1 | ((v[2] + 1) / 2));
            }
        }
        return out;
    }

    /**
     * A trapdoor's tipped state: the panel direction and the hinge side are turned, and the state is
     * rebuilt closed when the panel ends up vertical, open when the hinge does, and kept otherwise.
     */
    private static int[] trapdoor(VerticalFlip.StateView view, int h, CubeTurn.Tip tip) {
        String facing = view.value(h, "facing");
        if (!HORIZONTAL.contains(facing)) {
            return kept(h);
        }
        boolean open = "true".equals(view.value(h, "open"));
        // half is top or bottom here, turned into up or down so it can be tipped as a direction.
        String half = view.value(h, "half").equals("top") ? "up" : "down";
        // A closed panel lies on its half's side and hinges opposite its facing. An open one lies
        // opposite its facing and hinges on its half's side.
        String panel = direction(tip, open ? opposite(facing) : half);
        String hinge = direction(tip, open ? half : opposite(facing));
        int result;
        // A trapdoor form exists only when exactly one of panel and hinge is vertical.
        if (vertical(panel) && !vertical(hinge)) {
            // The panel lies flat: a closed trapdoor.
            result = set(view, h, "open", "false", "half", panel.equals("up") ? "top" : "bottom",
                    "facing", opposite(hinge));
        } else if (!vertical(panel) && vertical(hinge)) {
            // The panel stands upright: an open trapdoor.
            result = set(view, h, "open", "true", "half", hinge.equals("up") ? "top" : "bottom",
                    "facing", opposite(panel));
        } else {
            return kept(h);
        }
        return result < 0 ? kept(h) : new int[] {result, TURNS};
    }

    /**
     * The tipped state of a block with {@code face} and {@code facing}: the side it is attached to is
     * turned, and on a wall the facing follows it. Kept when a turn onto a wall loses the facing.
     */
    private static int[] face(VerticalFlip.StateView view, int h, CubeTurn.Tip tip) {
        String face = view.value(h, "face");
        String facing = view.value(h, "facing");
        if (!HORIZONTAL.contains(facing)) {
            return kept(h);
        }
        // Floor hangs from down, ceiling from up, and a wall block from the side behind its
        // facing.
        String side = switch (face) {
            case "floor" -> "down";
            case "ceiling" -> "up";
            case "wall" -> opposite(facing);
            default -> null;
        };
        if (side == null) {
            return kept(h);
        }
        // The second direction fixes the rest of the orientation: up for a wall block, facing on
        // floor or ceiling.
        String second = face.equals("wall") ? "up" : facing;
        String attached = direction(tip, side);
        String secondDirection = direction(tip, second);
        int kind = TURNS;
        int result;
        // On floor or ceiling the facing becomes the turned second direction. A value the view
        // cannot hold makes set return negative, and the state is kept.
        if (attached.equals("down") || attached.equals("up")) {
            result = set(view, h, "face", attached.equals("down") ? "floor" : "ceiling",
                    "facing", secondDirection);
        } else {
            // On a wall the facing comes from the attachment alone, so the entry is kept unless
            // the second direction turned up, the only one the wall form holds.
            result = set(view, h, "face", "wall", "facing", opposite(attached));
            if (!secondDirection.equals("up")) {
                kind = KEPT;
            }
        }
        return result < 0 ? kept(h) : new int[] {result, kind};
    }

    /** Applies several property changes, stopping as soon as one cannot be represented. */
    private static int set(VerticalFlip.StateView view, int h, String... pairs) {
        // pairs alternate name and value. Writes equal to the current value are skipped, and a
        // negative result ends the loop and is returned.
        int result = h;
        for (int i = 0; i < pairs.length && result >= 0; i += 2) {
            if (!pairs[i + 1].equals(view.value(result, pairs[i]))) {
                result = view.with(result, pairs[i], pairs[i + 1]);
            }
        }
        return result;
    }

    /** A direction turned by the tip, or {@code null} for a value outside the six directions. */
    static String direction(CubeTurn.Tip tip, String direction) {
        int[] v = vector(direction);
        if (v == null) {
            return null;
        }
        int[] t = tip.apply(v[0], v[1], v[2]);
        return name(t);
    }

    /** An axis turned by the tip, or {@code null} for a value other than x, y or z. */
    static String axis(CubeTurn.Tip tip, String axis) {
        int[] t = switch (axis) {
            case "x" -> tip.apply(1, 0, 0);
            case "y" -> tip.apply(0, 1, 0);
            case "z" -> tip.apply(0, 0, 1);
            default -> null;
        };
        if (t == null) {
            return null;
        }
        // Only the axis of the turned vector counts; its sign is dropped.
        return t[0] != 0 ? "x" : t[1] != 0 ? "y" : "z";
    }

    /** A {@code front_top} orientation turned by the tip, or {@code null} when either half is not
     *  one of the six directions. */
    private static String orientation(CubeTurn.Tip tip, String value) {
        // Splits at the first underscore: "north_up" gives front "north" and top "up". A value
        // with no underscore, or with one at either end, is not an orientation.
        int split = value.indexOf('_');
        if (split <= 0 || split == value.length() - 1) {
            return null;
        }
        String front = direction(tip, value.substring(0, split));
        String top = direction(tip, value.substring(split + 1));
        return front == null || top == null ? null : front + "_" + top;
    }

    private static int[] vector(String direction) {
        return switch (direction) {
            case "north" -> new int[] {0, 0, -1};
            case "south" -> new int[] {0, 0, 1};
            case "east" -> new int[] {1, 0, 0};
            case "west" -> new int[] {-1, 0, 0};
            case "up" -> new int[] {0, 1, 0};
            case "down" -> new int[] {0, -1, 0};
            default -> null;
        };
    }

    private static String name(int[] v) {
        // Takes the first nonzero component, so v must have exactly one.
        if (v[0] != 0) {
            return v[0] > 0 ? "east" : "west";
        }
        if (v[1] != 0) {
            return v[1] > 0 ? "up" : "down";
        }
        return v[2] > 0 ? "south" : "north";
    }

    private static boolean vertical(String direction) {
        return direction.equals("up") || direction.equals("down");
    }

    /**
     * Only the six directions work; any other value fails on the null vector.
     */
    private static String opposite(String direction) {
        int[] v = vector(direction);
        return name(new int[] {-v[0], -v[1], -v[2]});
    }

    private static String clockwise(String horizontal) {
        return HORIZONTAL.get((HORIZONTAL.indexOf(horizontal) + 1) % 4);
    }

    private static String counterClockwise(String horizontal) {
        return HORIZONTAL.get((HORIZONTAL.indexOf(horizontal) + 3) % 4);
    }

    /** The part of a block id before its colon. */
    private static String namespace(NamespacedId id) {
        String value = id.value();
        int colon = value.indexOf(':');
        // An id without a colon makes substring throw; build catches that and keeps the state.
        return value.substring(0, colon);
    }
}
