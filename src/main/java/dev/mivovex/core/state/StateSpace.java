/*
 * Abstracts a platform's block states as dense int handles. It answers flag, tag, property and id
 * queries, parses and prints state text, and maps states through rotation, mirroring, flipping and
 * tipping. Callers such as ScatterPlanner and VerticalFlip work only with these handles and ask
 * the space for everything else. The one default method, text, is built from blockId and describe.
 */
package dev.mivovex.core.state;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.transform.CubeTurn;
import dev.mivovex.core.transform.Mirror;

import java.util.Map;

/**
 * The interned block-state alphabet of a platform. Every state is a dense handle in
 * {@code 0..size()-1}.
 */
public interface StateSpace {

    /**
     * Handles run from 0 to size() - 1, so callers can size per-state arrays with this.
     */
    int size();

    /** The flag word of a state; see {@link StateFlags}. */
    int flags(int state);

    /** The air state. */
    int air();

    /** The source state of the fluid the state holds, or a negative value when it holds none. */
    int fluidSource(int state);

    boolean inTag(int state, NamespacedId tag);

    /** The state with one property set, or a negative value when it cannot be represented. */
    int withProperty(int state, String property, String value);

    /** The property names and values of a state. */
    Map<String, String> describe(int state);

    NamespacedId blockId(int state);

    /** The state a text such as {@code minecraft:oak_stairs[facing=east]} names, or a negative value. */
    int parse(String stateText);

    /** The text of a state, as {@link #parse} reads it: e.g. {@code minecraft:oak_stairs[facing=east,half=top]}. */
    default String text(int state) {
        // Starts from the value of the state's block id; properties, if any, follow in brackets.
        StringBuilder out = new StringBuilder(blockId(state).value());
        char sep = '[';
        // Pairs appear in describe's iteration order; facing=east then half=top gives
        // [facing=east,half=top].
        for (Map.Entry<String, String> p : describe(state).entrySet()) {
            out.append(sep).append(p.getKey()).append('=').append(p.getValue());
            sep = ',';
        }
        // sep becomes ',' only after a property is appended, so a state with no properties gets no
        // brackets.
        return sep == ',' ? out.append(']').toString() : out.toString();
    }

    /** The state turned by quarter turns clockwise seen from above ({@code (x, z)} to {@code (-z, x)}). */
    int rotate(int state, int quarterTurnsCw);

    /** The state mirrored along an axis ({@link Mirror#X} negates x). */
    int mirror(int state, Mirror mirror);

    /** The state turned upside down (y negated); see {@link VerticalFlip}. */
    int flip(int state);

    /** How {@link #flip} answers: {@link StateTips#TURNS}, {@link StateTips#KEPT} or {@link StateTips#UNKNOWN_PROPERTIES}. */
    int flipKind(int state);

    /** How {@link #tip} answers, with the codes of {@link #flipKind}. */
    int tipKind(int state, CubeTurn.Tip tip);

    /** The state laid on a side by a tip; see {@link StateTips}. */
    int tip(int state, CubeTurn.Tip tip);
}
