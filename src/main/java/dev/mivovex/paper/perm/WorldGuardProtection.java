package dev.mivovex.paper.perm;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.config.ConfigurationManager;
import com.sk89q.worldguard.config.WorldConfiguration;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;
import com.sk89q.worldguard.session.SessionManager;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.mc.Mivovex;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Respects WorldGuard: an edit only touches cells where the player may both place and break blocks. Every WorldGuard
 * call is confined to this class.
 *
 * <p>The regions overlapping the part are found once with a probe region; each cell is then keyed by the set of those
 * regions covering it, and one WorldGuard build query answers every cell with the same key.</p>
 */
final class WorldGuardProtection implements Protection {

  /** The probe region's id, a name no real region carries. */
  private static final String PROBE_ID = "__mivovex_probe__";

  /** More overlapping regions than a long mask can key; each cell is then queried outright. */
  private static final int MAX_KEYED_REGIONS = 64;

  /** An API failure is logged once overall, a failed region load once per world. */
  private static final AtomicBoolean API_FAILURE_LOGGED = new AtomicBoolean();
  /**
   * Keyed by world name. Once added, a name is never removed, so a later failure in the same world
   * is not logged again.
   */
  private static final Set<String> FAILED_LOAD_LOGGED = ConcurrentHashMap.newKeySet();

  /**
   * Looks up the whole WorldGuard API this class uses, once, so an incompatible WorldGuard build fails here at load
   * rather than during an edit.
   */
  WorldGuardProtection() {
    try {
      MethodHandles.Lookup l = MethodHandles.publicLookup();
      l.findStatic(WorldGuard.class, "getInstance", MethodType.methodType(WorldGuard.class));
      l.findVirtual(WorldGuard.class, "getPlatform", MethodType.methodType(com.sk89q.worldguard.internal.platform.WorldGuardPlatform.class));
      l.findVirtual(com.sk89q.worldguard.internal.platform.WorldGuardPlatform.class, "getRegionContainer", MethodType.methodType(RegionContainer.class));
      l.findVirtual(com.sk89q.worldguard.internal.platform.WorldGuardPlatform.class, "getSessionManager", MethodType.methodType(SessionManager.class));
      l.findVirtual(com.sk89q.worldguard.internal.platform.WorldGuardPlatform.class, "getGlobalStateManager", MethodType.methodType(ConfigurationManager.class));
      l.findVirtual(ConfigurationManager.class, "get", MethodType.methodType(WorldConfiguration.class, World.class));
      l.findGetter(WorldConfiguration.class, "useRegions", boolean.class);
      l.findVirtual(SessionManager.class, "hasBypass", MethodType.methodType(boolean.class, LocalPlayer.class, World.class));
      l.findStatic(WorldGuardPlugin.class, "inst", MethodType.methodType(WorldGuardPlugin.class));
      l.findVirtual(WorldGuardPlugin.class, "wrapPlayer", MethodType.methodType(LocalPlayer.class, org.bukkit.entity.Player.class));
      l.findStatic(BukkitAdapter.class, "adapt", MethodType.methodType(World.class, org.bukkit.World.class));
      l.findVirtual(RegionContainer.class, "get", MethodType.methodType(RegionManager.class, World.class));
      l.findVirtual(RegionContainer.class, "createQuery", MethodType.methodType(RegionQuery.class));
      l.findVirtual(RegionManager.class, "getApplicableRegions", MethodType.methodType(ApplicableRegionSet.class, ProtectedRegion.class));
      l.findVirtual(ApplicableRegionSet.class, "size", MethodType.methodType(int.class));
      l.findVirtual(ApplicableRegionSet.class, "iterator", MethodType.methodType(Iterator.class));
      l.findVirtual(RegionQuery.class, "testBuild", MethodType.methodType(boolean.class, Location.class, LocalPlayer.class, StateFlag[].class));
      l.findStaticGetter(Flags.class, "BLOCK_PLACE", StateFlag.class);
      l.findStaticGetter(Flags.class, "BLOCK_BREAK", StateFlag.class);
      l.findConstructor(Location.class,
          MethodType.methodType(void.class, Extent.class, double.class, double.class, double.class));
      l.findConstructor(ProtectedCuboidRegion.class,
          MethodType.methodType(void.class, String.class, boolean.class, BlockVector3.class, BlockVector3.class));
      l.findVirtual(ProtectedRegion.class, "getMinimumPoint", MethodType.methodType(BlockVector3.class));
      l.findVirtual(ProtectedRegion.class, "getMaximumPoint", MethodType.methodType(BlockVector3.class));
      l.findVirtual(ProtectedRegion.class, "contains", MethodType.methodType(boolean.class, BlockVector3.class));
      l.findStatic(BlockVector3.class, "at", MethodType.methodType(BlockVector3.class, int.class, int.class, int.class));
      for (String axis : List.of("x", "y", "z")) {
        l.findVirtual(BlockVector3.class, axis, MethodType.methodType(int.class));
      }
      // The probe overrides the overlap test, so it must stay overridable.
      java.lang.reflect.Method intersects = ProtectedRegion.class.getDeclaredMethod(
          "intersects", ProtectedRegion.class, java.awt.geom.Area.class);
      // The method must be protected or public, non-final and non-static, or Probe's override
      // would not take effect.
      int mods = intersects.getModifiers();
      if ((!java.lang.reflect.Modifier.isProtected(mods) && !java.lang.reflect.Modifier.isPublic(mods))
          || java.lang.reflect.Modifier.isFinal(mods) || java.lang.reflect.Modifier.isStatic(mods)) {
        throw new NoSuchMethodException("ProtectedRegion.intersects(ProtectedRegion, Area) can no longer be "
            + "overridden (" + java.lang.reflect.Modifier.toString(mods) + ")");
      }
    } catch (ReflectiveOperationException e) {
      // IncompatibleClassChangeError is a LinkageError, so a failure at load is the same kind of
      // error as one caught during an edit.
      var fail = new IncompatibleClassChangeError("WorldGuard API: " + e);
      fail.initCause(e);
      throw fail;
    }
    // Touch the rest of the used API now, so a mismatch also fails at load.
    WorldGuard.getInstance().getPlatform().getRegionContainer();
    WorldGuardPlugin.inst();
    // Builds a one-cell probe to run the region constructor and BlockVector3.at at load.
    new Probe(new Box(new BlockPos(0, 0, 0), new BlockPos(0, 0, 0)));
  }

  @Override public String name() { return "WorldGuard"; }

  @Override
  public CellTest cells(ServerPlayer player, ServerLevel level, Box part) {
    try {
      CellTest cells = lookUp(player, level, part);
      // Per-cell tests still call WorldGuard, so they are guarded against API failures too.
      return cells == CellTest.ALLOW || cells == CellTest.DENY ? cells : guarded(cells);
    } catch (LinkageError e) {
      apiFailed(e);
      return CellTest.DENY;
    }
  }

  private CellTest lookUp(ServerPlayer player, ServerLevel level, Box part) {
    WorldGuard worldGuard = WorldGuard.getInstance();
    LocalPlayer local = WorldGuardPlugin.inst().wrapPlayer(player.getBukkitEntity());
    World world = BukkitAdapter.adapt(level.getWorld());
    // A player with bypass is allowed everywhere, and no region is queried.
    if (worldGuard.getPlatform().getSessionManager().hasBypass(local, world)) {
      return CellTest.ALLOW;
    }
    RegionContainer container = worldGuard.getPlatform().getRegionContainer();
    // Regions switched off for this world: nothing is protected.
    if (!worldGuard.getPlatform().getGlobalStateManager().get(world).useRegions) {
      return CellTest.ALLOW;
    }
    // Without a loaded region manager WorldGuard protects the whole world, so edits are refused there too.
    RegionManager manager = container.get(world);
    // Cached at WorldGuard's discretion. A null manager denies the whole part.
    if (manager == null) {
      // Once per world, not per edit.
      if (FAILED_LOAD_LOGGED.add(world.getName())) {
        Mivovex.LOG.warn("Mivovex: WorldGuard's region data for {} failed to load, so WorldGuard protects all of "
            + "it; Mivovex refuses edits there too until it loads", world.getName());
      }
      return CellTest.DENY;
    }
    RegionQuery query = container.createQuery();

    // The regions whose bounds overlap the part, found with a probe region around it.
    ApplicableRegionSet touching = manager.getApplicableRegions(new Probe(part));
    // With no region overlapping, every cell gets the same answer, so the min corner stands for
    // the whole part.
    if (touching.size() == 0) {
      // No region overlaps: one query answers the whole part.
      return allowed(query, world, local, part.min().x(), part.min().y(), part.min().z())
          ? CellTest.ALLOW : CellTest.DENY;
    }
    // Copied into a list so each region keeps a fixed index for the masks.
    List<ProtectedRegion> regions = new java.util.ArrayList<>(touching.size());
    for (ProtectedRegion region : touching) {
      regions.add(region);
    }
    // Past 64 regions, 1L << i would wrap (1L << 64 == 1L), and different regions would share a
    // bit.
    if (regions.size() > MAX_KEYED_REGIONS) {
      // Too many regions for a mask key: each cell is queried outright.
      return (x, y, z) -> allowed(query, world, local, x, y, z);
    }
    return new RegionCells(regions, query, world, local);
  }

  /** Wraps a cell test so a WorldGuard API failure refuses the cell instead of throwing. */
  static CellTest guarded(CellTest cells) {
    return (x, y, z) -> {
      try {
        return cells.allowed(x, y, z);
      } catch (LinkageError e) {
        apiFailed(e);
        return false;
      }
    };
  }

  /** Logs a WorldGuard API failure once. */
  private static void apiFailed(LinkageError e) {
    // Only the thread that flips the flag logs.
    if (API_FAILURE_LOGGED.compareAndSet(false, true)) {
      Mivovex.LOG.error("Mivovex: WorldGuard's API could not be used mid-edit ({}); edits are refused where "
          + "WorldGuard is asked until this is fixed (install the WorldGuard 7.0.x Mivovex was built against)",
          e.toString(), e);
    }
  }

  /** WorldGuard's build decision at one cell: the player must be allowed to both place and break there. */
  static boolean allowed(RegionQuery query, World world, LocalPlayer local, int x, int y, int z) {
    // Queries the cell's centre.
    Location at = new Location(world, x + 0.5, y + 0.5, z + 0.5);
    // Short-circuits: break is not asked when place is already refused.
    return query.testBuild(at, local, Flags.BLOCK_PLACE) && query.testBuild(at, local, Flags.BLOCK_BREAK);
  }

  /** A region one block larger than the part whose overlap test compares bounding boxes with the part itself. */
  static final class Probe extends ProtectedCuboidRegion {
    private final Box part;

    Probe(Box part) {
      // The probe is the part grown by one block on every side. Example: part (0,0,0)..(3,3,3)
      // gives (-1,-1,-1)..(4,4,4).
      super(PROBE_ID, true,
          BlockVector3.at(part.min().x() - 1, part.min().y() - 1, part.min().z() - 1),
          BlockVector3.at(part.max().x() + 1, part.max().y() + 1, part.max().z() + 1));
      this.part = part;
    }

    /**
     * Overlap is judged against the part itself, not the probe's enlarged bounds, so the extra
     * block does not pull in regions that only touch the margin.
     */
    @Override protected boolean intersects(ProtectedRegion region, java.awt.geom.Area thisArea) {
      // Bounding-box overlap with the part, edges inclusive.
      BlockVector3 min = region.getMinimumPoint();
      BlockVector3 max = region.getMaximumPoint();
      return max.x() >= part.min().x() && min.x() <= part.max().x()
          && max.y() >= part.min().y() && min.y() <= part.max().y()
          && max.z() >= part.min().z() && min.z() <= part.max().z();
    }
  }

  /**
   * Per-cell answers over the regions a part overlaps: cells covered by the same set of regions share one WorldGuard
   * query, keyed by the bitmask of those regions.
   */
  private static final class RegionCells implements CellTest {
    private final ProtectedRegion[] regions;
    /** Each region's bounds inline ({minX,minY,minZ,maxX,maxY,maxZ} per region). */
    private final int[] bounds;
    /** Cuboid regions test by bounds alone; others get a containment test per column. */
    private final boolean[] cuboid;
    private final RegionQuery query;
    private final World world;
    private final LocalPlayer local;
    /** Answers keyed by the mask of regions covering a cell. */
    private final it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap answers =
        new it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap();
    /** Each column's footprint mask, indexed by the low four bits of x and z. */
    private final long[] footprints = new long[256];
    /**
     * Kept apart from the masks because 0 is a valid cached mask: no region over the column.
     */
    private final boolean[] footprintKnown = new boolean[256];

    RegionCells(List<ProtectedRegion> regions, RegionQuery query, World world, LocalPlayer local) {
      // An array index is the bit position used in every mask, so the order must not change after
      // this.
      this.regions = regions.toArray(new ProtectedRegion[0]);
      bounds = new int[this.regions.length * 6];
      cuboid = new boolean[this.regions.length];
      for (int i = 0; i < this.regions.length; i++) {
        ProtectedRegion region = this.regions[i];
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        int[] b = {min.x(), min.y(), min.z(), max.x(), max.y(), max.z()};
        // Layout per region i: bounds[i*6 .. i*6+5] = minX, minY, minZ, maxX, maxY, maxZ.
        System.arraycopy(b, 0, bounds, i * 6, 6);
        cuboid[i] = region instanceof ProtectedCuboidRegion;
      }
      this.query = query;
      this.world = world;
      this.local = local;
    }

    @Override public boolean allowed(int x, int y, int z) {
      long footprint = footprint(x, z);
      // Keep the regions over this column whose y range holds the cell.
      long key = 0L;
      while (footprint != 0L) {
        // Visits each set bit once: the lowest set bit is taken, then cleared by footprint &
        // (footprint - 1).
        int i = Long.numberOfTrailingZeros(footprint);
        footprint &= footprint - 1L;
        // The column test ignores height, so the region's own y range from bounds (minY at o+1,
        // maxY at o+4) decides here.
        if (y >= bounds[i * 6 + 1] && y <= bounds[i * 6 + 4]) {
          // Bit i stands for regions[i]. With at most MAX_KEYED_REGIONS regions, i stays within
          // 0..63, so every shift lands on its own bit.
          key |= 1L << i;
        }
      }
      return answer(key, x, y, z);
    }

    /** The mask of regions whose footprint covers the column, cached per column. */
    private long footprint(int x, int z) {
      // Slot index from the low four bits of x and z, so there are 256 slots. Example: x = 35, z =
      // -2 gives (14 << 4) | 3 = 227.
      int column = (z & 15) << 4 | (x & 15);
      if (!footprintKnown[column]) {
        long mask = 0L;
        for (int i = 0; i < regions.length; i++) {
          if (inFootprint(i, x, z)) {
            mask |= 1L << i;
          }
        }
        footprints[column] = mask;
        footprintKnown[column] = true;
      }
      return footprints[column];
    }

    /** Whether region {@code i} covers column (x, z): bounds first, then the region's own test for non-cuboids. */
    private boolean inFootprint(int i, int x, int z) {
      int o = i * 6;
      if (x < bounds[o] || x > bounds[o + 3]
          || z < bounds[o + 2] || z > bounds[o + 5]) return false;
      // Non-cuboid shapes are probed at the region's min y, so only the horizontal shape counts.
      // Height is checked in allowed.
      return cuboid[i] || regions[i].contains(BlockVector3.at(x, bounds[o + 1], z));
    }

    private boolean answer(long key, int x, int y, int z) {
      if (answers.containsKey(key)) {
        return answers.get(key);
      }
      // The first cell seen with a key decides for every later cell with that key. Key 0, covered
      // by no region, is cached like any other key.
      boolean allowed = WorldGuardProtection.allowed(query, world, local, x, y, z);
      answers.put(key, allowed);
      return allowed;
    }
  }
}
