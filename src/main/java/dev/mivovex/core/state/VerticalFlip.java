/*
 * Builds, once per state space, a lookup table from each state to its upside-down form, plus a
 * byte saying how that answer came about. build makes two passes: the first gathers every property
 * name found on vanilla states, and the second flips each state through flipOf and marks turned
 * non-vanilla states that use names outside that set. flipOf reads properties through a StateView
 * and asks Hints about blocks their properties do not describe. Any exception, or any result the
 * view cannot represent, leaves the state unchanged and marked KEPT.
 */
package dev.mivovex.core.state;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A precomputed table: for every state of a {@link StateSpace}, the state it becomes upside down
 * (y negated), with the kinds of {@link StateTips}: turned, kept, or unknown-properties for a
 * non-vanilla block that carries a property no vanilla block has.
 */
public final class VerticalFlip {

    /** Reads and sets the properties of states. */
    public interface StateView {

        Collection<String> names(int h);

        /** The value of a property, or {@code null} when the state lacks it. */
        String value(int h, String property);

        /** The state with one property set, or a negative value when it cannot be represented. */
        int with(int h, String property, String value);

        /** The view of a state space's own properties. */
        static StateView of(StateSpace space) {
            // Every call goes back to describe, so these answers reflect the space as it is when
            // called.
            return new StateView() {
                @Override
                public Collection<String> names(int h) {
                    return space.describe(h).keySet();
                }

                @Override
                public String value(int h, String property) {
                    return space.describe(h).get(property);
                }

                @Override
                public int with(int h, String property, String value) {
                    return space.withProperty(h, property, value);
                }
            };
        }
    }

    /** What the properties alone do not tell about a block. */
    public interface Hints {

        /** Whether the block only stands upright, so it is kept by any flip or tip. */
        boolean upright(int h);

        /** Whether the block differs top from bottom though no property says so. */
        boolean lopsided(int h);
    }

    /** Values an upside-down turn swaps, in properties that name a vertical side. */
    private static final Map<String, String> SWAPS = Map.of("up", "down", "down", "up",
            "upper", "lower", "lower", "upper", "top", "bottom", "bottom", "top",
            "floor", "ceiling", "ceiling", "floor");
    /**
     * Properties flipOf reads, in this order; each change is applied on top of the ones before it.
     */
    private static final List<String> VERTICAL_PROPERTIES = List.of(
            "half", "type", "facing", "face", "vertical_direction", "attachment", "hanging", "orientation");
    /** Properties whose presence keeps a state as it is. */
    private static final Set<String> KEPT_PROPERTIES = Set.of("rotation", "drag");

    /**
     * flipped[h] is the upside-down state of h; states that are kept map to themselves.
     */
    private final int[] flipped;
    /**
     * kinds[h] holds one of the StateTips codes, narrowed to a byte.
     */
    private final byte[] kinds;

    private VerticalFlip(int[] flipped, byte[] kinds) {
        this.flipped = flipped;
        this.kinds = kinds;
    }

    /** Builds the table for {@code space}, reading its states through {@code view}. */
    public static VerticalFlip build(StateSpace space, StateView view, Hints hints) {
        int size = space.size();
        int[] flipped = new int[size];
        byte[] kinds = new byte[size];
        // Whether a state's block id starts with the vanilla namespace plus a colon.
        boolean[] vanilla = new boolean[size];
        // False for states whose id or property names threw; the second pass skips these and
        // leaves them kept.
        boolean[] readable = new boolean[size];
        // Union of the property names of all vanilla states.
        Set<String> known = new HashSet<>();
        for (int h = 0; h < size; h++) {
            // Identity is the default, so a state that fails anywhere later still maps to itself.
            flipped[h] = h;
            try {
                vanilla[h] = space.blockId(h).value().startsWith(StateTips.VANILLA_NAMESPACE + ":");
                if (vanilla[h]) {
                    known.addAll(view.names(h));
                }
                readable[h] = true;
            } catch (RuntimeException thirdParty) {
                kinds[h] = StateTips.KEPT;
            }
        }
        // A second pass, so that every vanilla property name is known before modded states are checked.
        for (int h = 0; h < size; h++) {
            if (!readable[h]) {
                continue;
            }
            try {
                Collection<String> names = view.names(h);
                int[] result = flipOf(view, hints, h, names);
                // A result outside the handle range is treated as one that cannot be represented.
                if (result[0] < 0 || result[0] >= size) {
                    result = kept(h);
                }
                flipped[h] = result[0];
                kinds[h] = (byte) result[1];
                // The flipped state is still stored; only its kind changes, to show that the turn
                // touched a state whose properties are not all vanilla ones.
                if (result[1] == StateTips.TURNS && !vanilla[h] && !known.containsAll(names)) {
                    kinds[h] = StateTips.UNKNOWN_PROPERTIES;
                }
            } catch (RuntimeException storedOrThirdParty) {
                // Resets both arrays, in case the failure came after one of them had been written.
                flipped[h] = h;
                kinds[h] = StateTips.KEPT;
            }
        }
        return new VerticalFlip(flipped, kinds);
    }

    /** Builds the table reading the states of {@code space} directly. */
    public static VerticalFlip build(StateSpace space, Hints hints) {
        return build(space, StateView.of(space), hints);
    }

    /** The state {@code h} becomes upside down; itself for states outside the table. */
    public int flip(int h) {
        // Handles outside the table map to themselves.
        return h < 0 || h >= flipped.length ? h : flipped[h];
    }

    /** How {@link #flip} answered: {@link StateTips#TURNS}, {@link StateTips#KEPT} or {@link StateTips#UNKNOWN_PROPERTIES}. */
    public int kind(int h) {
        // Handles outside the table report TURNS.
        return h < 0 || h >= kinds.length ? StateTips.TURNS : kinds[h];
    }

    /** The flipped state of a single state and its kind. */
    static int[] flipOf(StateView view, Hints hints, int h, Collection<String> names) {
        // Upright blocks and blocks with a rotation or drag property are kept before any property
        // is read.
        if (hints.upright(h)) {
            return kept(h);
        }
        for (String name : names) {
            if (KEPT_PROPERTIES.contains(name)) {
                return kept(h);
            }
        }
        // Starts unchanged; a state with no vertical property and no up/down difference comes back
        // as itself with kind TURNS.
        int result = h;
        // Values are read from h while the changes pile up in result.
        for (String name : VERTICAL_PROPERTIES) {
            // The value is read only when the name is present, so states lacking the property are
            // skipped.
            String value = names.contains(name) ? view.value(h, name) : null;
            if (value == null) {
                continue;
            }
            String next = switch (name) {
                // hanging toggles true and false; any other value is left alone.
                case "hanging" -> value.equals("true") ? "false" : value.equals("false") ? "true" : value;
                // A front_top orientation flips both halves.
                case "orientation" -> value.indexOf('_') < 0 ? value
                        : String.join("_", List.of(value.split("_")).stream().map(VerticalFlip::swap).toList());
                // Values that SWAPS does not list, such as facing=north, come back unchanged, so
                // no change is made.
                default -> swap(value);
            };
            if (!next.equals(value)) {
                // If the view cannot set the value, the whole flip is abandoned and the original
                // state is kept.
                result = view.with(result, name, next);
                if (result < 0) {
                    return kept(h);
                }
            }
        }
        // Up and down connections trade places.
        String up = names.contains("up") ? view.value(h, "up") : "false";
        // A missing side counts as "false", so a state with only up=true shows a difference to
        // swap.
        String down = names.contains("down") ? view.value(h, "down") : "false";
        // A value that is not true or false, null included, leaves the connections untouched.
        if (isBoolean(up) && isBoolean(down) && !up.equals(down)) {
            // With only one side present, the set side would have to move to a property the state
            // does not have.
            if (!names.contains("up") || !names.contains("down")) {
                return kept(h); // a set side would move to a property the state lacks
            }
            // With up=true and down=false, this sets up to false and then down to true, both on
            // the accumulated result.
            result = view.with(result, "up", down);
            result = result < 0 ? result : view.with(result, "down", up);
            if (result < 0) {
                return kept(h);
            }
        }
        // A lopsided block that no property turned is kept.
        if (result == h && hints.lopsided(h)) {
            // Without this, a block that differs top from bottom would be reported as turned while
            // staying unchanged.
            return kept(h);
        }
        return new int[] {result, StateTips.TURNS};
    }

    private static String swap(String value) {
        // Values not in the map are returned as they are.
        return SWAPS.getOrDefault(value, value);
    }

    private static boolean isBoolean(String value) {
        // Written with the literal first, so a null value returns false and does not throw.
        return "true".equals(value) || "false".equals(value);
    }

    private static int[] kept(int h) {
        // A new array each time, since callers may keep the one they get.
        return new int[] {h, StateTips.KEPT};
    }
}
