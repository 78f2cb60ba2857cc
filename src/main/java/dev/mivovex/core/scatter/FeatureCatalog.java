/*
 * Holds a fixed table of growable features, each keyed by its namespaced id with a sideways reach
 * and an upward height. It is filled once at class load and answers lookups and full listings.
 */
package dev.mivovex.core.scatter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The features a scatter rule may grow, by id: the server's own configured features of the same id,
 * each with bounds on where its cells may land.
 */
public final class FeatureCatalog {

  /**
   * One feature.
   *
   * @param id    the configured feature's id
   * @param reach how many columns its cells may spread sideways from the column it grows in
   * @param above how many cells above its base cell it may reach
   */
  public record FeatureDef(String id, int reach, int above) {}

  /**
   * A LinkedHashMap keeps insertion order, which is the fixed order all() promises.
   */
  private static final Map<String, FeatureDef> FEATURES = new LinkedHashMap<>();

  static {
    add("oak", 2, 8);
    add("fancy_oak", 6, 16);
    add("birch", 2, 9);
    add("super_birch_bees_0002", 2, 16);
    add("spruce", 3, 11);
    add("pine", 2, 14);
    add("mega_spruce", 5, 34);
    add("mega_pine", 5, 34);
    add("jungle_tree", 3, 14);
    add("mega_jungle_tree", 6, 34);
    add("acacia", 5, 10);
    add("dark_oak", 4, 12);
    add("cherry", 6, 12);
    add("mangrove", 6, 16);
    add("azalea_tree", 3, 9);
    add("huge_red_mushroom", 3, 14);
    add("huge_brown_mushroom", 4, 14);
  }

  private FeatureCatalog() {}

  private static void add(String path, int reach, int above) {
    // Every entry gets the minecraft: namespace, so both the key and the record id are always
    // namespaced.
    FEATURES.put("minecraft:" + path, new FeatureDef("minecraft:" + path, reach, above));
  }

  /** The feature of an id, with or without the {@code minecraft:} namespace; null when unknown. */
  public static FeatureDef find(String id) {
    if (id == null) return null;
    // Only an id without a colon gets the prefix; an id with any other namespace is looked up as
    // given and matches nothing here.
    return FEATURES.get(id.indexOf(':') < 0 ? "minecraft:" + id : id);
  }

  /** Every feature, in a fixed order. */
  public static List<FeatureDef> all() {
    // Returns an unmodifiable copy, so callers cannot change the table.
    return List.copyOf(FEATURES.values());
  }
}
