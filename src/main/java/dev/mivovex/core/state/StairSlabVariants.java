package dev.mivovex.core.state;

import dev.mivovex.core.NamespacedId;

import java.util.List;
import java.util.Objects;

/**
 * The stair and slab blocks of the same material as a state in one state space, found by block
 * id, with their shape properties set on request.
 */
public final class StairSlabVariants {

  private final StateSpace states;
  /** Per handle, the stair handle + 2: 0 until looked up, 1 for none. */
  private final int[] stairs;
  /** Per handle, the slab handle + 2: 0 until looked up, 1 for none. */
  private final int[] slabs;

  public StairSlabVariants(StateSpace states) {
    this.states = Objects.requireNonNull(states);
    // Handle + 2 leaves 0 for not looked up and 1 for none, while still storing handle 0.
    this.stairs = new int[states.size()];
    this.slabs = new int[states.size()];
  }

  /** The state space the variants live in. */
  public StateSpace states() {
    return states;
  }

  /** The stair of the same material as {@code h}, or {@code -1}. */
  public int stairs(int h) {
    if (stairs[h] == 0) {
      // lookUp fills both arrays, so a stairs() call also settles slab().
      lookUp(h);
    }
    return stairs[h] - 2;
  }

  /** The slab of the same material as {@code h}, or {@code -1}. */
  public int slab(int h) {
    if (slabs[h] == 0) {
      lookUp(h);
    }
    return slabs[h] - 2;
  }

  /**
   * The same material's stair with the given facing, half and shape, not waterlogged, or {@code
   * -1}.
   */
  public int stairs(int written, String facing, String half, String shape) {
    int s = stairs(written);
    if (s < 0) {
      return -1;
    }
    s = with(s, "facing", facing);
    s = with(s, "half", half);
    s = with(s, "shape", shape);
    return dry(s);
  }

  /** The same material's slab of the given type, not waterlogged, or {@code -1}. */
  public int slab(int written, String type) {
    int s = slab(written);
    // with() passes -1 through, so a missing slab stays -1 through dry().
    return dry(with(s, "type", type));
  }

  private int with(int h, String property, String value) {
    return h < 0 ? -1 : states.withProperty(h, property, value);
  }

  /** The form's dry state, or the form itself when the set has no dry state to name. */
  private int dry(int h) {
    if (h < 0) {
      return -1;
    }
    int dry = states.withProperty(h, "waterlogged", "false");
    return dry >= 0 ? dry : h;
  }

  private void lookUp(int h) {
    int stair = -1;
    int slab = -1;
    // Only states with the GROUND flag are searched. All others record none for both forms.
    if (StateFlags.has(states.flags(h), StateFlags.GROUND)) {
      String id = states.blockId(h).value();
      // The id must contain ':'. It is split at the first one.
      String namespace = id.substring(0, id.indexOf(':'));
      String path = id.substring(id.indexOf(':') + 1);
      // Blocks already named as stairs or slabs get no variants.
      if (!path.endsWith("_stairs") && !path.endsWith("_slab")) {
        for (String family : families(path)) {
          stair = known(namespace, family + "_stairs");
          slab = known(namespace, family + "_slab");
          // The first stem with either form wins, so the other form may stay -1 even if a later
          // stem has it.
          if (stair >= 0 || slab >= 0) {
            break;
          }
        }
      }
    }
    stairs[h] = stair + 2;
    slabs[h] = slab + 2;
  }

  /**
   * The path stems to try, most to least specific: the path as written, then without a {@code
   * _planks} or {@code _block} suffix, then with a trailing {@code bricks} or {@code tiles} made
   * singular.
   */
  static List<String> families(String path) {
    // For example, "oak_planks" gives [oak_planks, oak, oak], and "stone_bricks" gives
    // [stone_bricks, stone_bricks, stone_brick]. Stems may repeat.
    String bare = path;
    for (String suffix : List.of("_planks", "_block")) {
      // Only the first matching suffix is stripped, and a path equal to the suffix is kept whole.
      if (bare.endsWith(suffix) && bare.length() > suffix.length()) {
        bare = bare.substring(0, bare.length() - suffix.length());
        break;
      }
    }
    String singular = bare;
    if (singular.endsWith("bricks") || singular.endsWith("tiles")) {
      singular = singular.substring(0, singular.length() - 1);
    }
    return List.of(path, bare, singular);
  }

  /** The handle the space parses for the id, or {@code -1} when the id is not valid. */
  private int known(String namespace, String path) {
    String text = namespace + ":" + path;
    try {
      // Invalid text returns -1 here and is never handed to parse().
      new NamespacedId(text);
    } catch (IllegalArgumentException invalid) {
      return -1;
    }
    return states.parse(text);
  }
}
