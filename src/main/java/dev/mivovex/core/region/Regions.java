/*
 * Works out which chunk columns, sections and rows a region touches, using its bounds and
 * membership tests instead of collecting cells. The column methods build maps from a packed chunk
 * column to a 256-bit mask of the block columns inside it. movedColumns carries such masks through
 * a transform to a new place. The section methods come as a pair: sectionKeysBetween lists the
 * sections, and rows is then called once per key to get the per-row x masks of that section. Any
 * method given a limit throws RegionTooLargeException when the limit is passed.
 */
package dev.mivovex.core.region;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.transform.Transform;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Turns a {@link Region} into chunk columns, section keys and row masks without listing its cells.
 * A column mask is a {@code long[4]} with bit {@code lz << 4 | lx} per block column of the chunk.
 */
public final class Regions {

  private Regions() {
  }

  /** A chunk column packed as Minecraft's ChunkPos: x in the low 32 bits, z in the high 32. */
  public static long column(int chunkX, int chunkZ) {
    // Masking x stops a negative x from sign-extending over the z half; chunkX = -1, chunkZ = 2
    // packs to 0x00000002FFFFFFFF.
    return chunkX & 0xFFFFFFFFL | (long) chunkZ << 32;
  }

  public static int columnX(long column) {
    // The cast keeps only the low 32 bits, which brings back a negative x with its sign.
    return (int) column;
  }

  public static int columnZ(long column) {
    return (int) (column >>> 32);
  }

  /** The block columns of every chunk column holding a cell with y in {@code [minY, maxY]}. */
  public static Long2ObjectOpenHashMap<long[]> columns(Region r, int minY, int maxY) {
    return columns(r, minY, maxY, Integer.MAX_VALUE);
  }

  /** As {@link #columns(Region, int, int)}; throws once more than {@code maxChunks} columns are touched. */
  public static Long2ObjectOpenHashMap<long[]> columns(Region r, int minY, int maxY, int maxChunks) {
    Box b = r.bounds();
    // The y range is clamped to the region's bounds, so the any probes never walk y values outside
    // them.
    int y0 = Math.max(minY, b.min().y()), y1 = Math.min(maxY, b.max().y());
    Long2ObjectOpenHashMap<long[]> out = new Long2ObjectOpenHashMap<>();
    if (y0 > y1) {
      return out;
    }
    // An arithmetic shift by 4 rounds down, so block x = -1 falls in chunk -1 and not chunk 0.
    for (int cz = b.min().z() >> 4; cz <= b.max().z() >> 4; cz++) {
      for (int cx = b.min().x() >> 4; cx <= b.max().x() >> 4; cx++) {
        // The mask is created only when the first cell turns up, so chunk columns with no cells
        // never get an entry.
        long[] bits = null;
        int x0 = Math.max(b.min().x(), cx << 4), x1 = Math.min(b.max().x(), cx << 4 | 15);
        int z0 = Math.max(b.min().z(), cz << 4), z1 = Math.min(b.max().z(), cz << 4 | 15);
        for (int z = z0; z <= z1; z++) {
          for (int x = x0; x <= x1; x++) {
            // Block columns in a chunk that the bounds do not cover were already cut away by
            // clamping x0..x1 and z0..z1.
            if (!any(r, x, z, y0, y1)) {
              continue;
            }
            if (bits == null) {
              bits = new long[4];
              out.put(column(cx, cz), bits);
              // The check runs after the put, so the map holds maxChunks + 1 entries when it
              // throws, and that count goes into the exception.
              if (out.size() > maxChunks) {
                throw new RegionTooLargeException(out.size() + " chunk columns > " + maxChunks,
                    out.size(), maxChunks);
              }
            }
            set(bits, x, z);
          }
        }
      }
    }
    return out;
  }

  private static boolean any(Region r, int x, int z, int y0, int y1) {
    // A cuboid fills its bounds, and y0..y1 lies inside them, so every column in range has a cell;
    // other shapes are probed y by y.
    if (r instanceof Region.Cuboid) {
      return true;
    }
    for (int y = y0; y <= y1; y++) {
      if (r.contains(x, y, z)) {
        return true;
      }
    }
    return false;
  }

  private static void set(long[] bits, int x, int z) {
    // The bit index is lz * 16 + lx, from 0 to 255; x = 5, z = 3 gives 53, which is word 0, bit
    // 53. Masking with 15 turns x = -1 into lx = 15.
    int i = (z & 15) << 4 | (x & 15);
    // Java takes a long shift count mod 64, so 1L << i selects bit i within the word that i >> 6
    // picks.
    bits[i >> 6] |= 1L << i;
  }

  /**
   * The keys ({@link BlockBuffer#key}) of every section the region's bounds meet with y in
   * {@code [minY, maxY]}; throws when there are more than {@code maxSections}.
   */
  public static long[] sectionKeysBetween(Region r, int minY, int maxY, long maxSections) {
    Box b = r.bounds();
    int y0 = Math.max(minY, b.min().y()), y1 = Math.min(maxY, b.max().y());
    if (y0 > y1) {
      return new long[0];
    }
    int sx0 = b.min().x() >> 4, sx1 = b.max().x() >> 4;
    int sy0 = y0 >> 4, sy1 = y1 >> 4;
    int sz0 = b.min().z() >> 4, sz1 = b.max().z() >> 4;
    // The count is a product of longs, so a large box cannot overflow int before it is compared
    // with the limits.
    long count = (sx1 - sx0 + 1L) * (sy1 - sy0 + 1L) * (sz1 - sz0 + 1L);
    // The second bound keeps the count small enough for an array allocation.
    if (count > maxSections || count > Integer.MAX_VALUE - 8) {
      throw new RegionTooLargeException(count + " sections > " + maxSections, count, maxSections);
    }
    long[] out = new long[(int) count];
    int n = 0;
    // Keys are laid out with x outermost and y innermost. Because only bounds are used, a
    // non-cuboid region can produce sections that contain none of its cells.
    for (int sx = sx0; sx <= sx1; sx++) {
      for (int sz = sz0; sz <= sz1; sz++) {
        for (int sy = sy0; sy <= sy1; sy++) {
          out[n++] = BlockBuffer.key(sx, sy, sz);
        }
      }
    }
    return out;
  }

  /**
   * Fills {@code rows[y << 4 | z]} with the 16-bit x mask of the region's cells in each row of a
   * section, keeping to y in {@code [minY, maxY]}; returns the number of rows with any cell.
   */
  public static int rows(Region r, long sectionKey, int minY, int maxY, int[] rows) {
    // The section origin in block coordinates. The caller's rows array must hold at least 256
    // ints.
    int bx = BlockBuffer.keyX(sectionKey) << 4, by = BlockBuffer.keyY(sectionKey) << 4;
    int bz = BlockBuffer.keyZ(sectionKey) << 4;
    Box b = r.bounds();
    int x0 = Math.max(bx, b.min().x()), x1 = Math.min(bx + 15, b.max().x());
    int n = 0;
    // Row i sits at y offset i >>> 4 and z offset i & 15, which matches the rows[y << 4 | z]
    // layout; rows outside the clamped y or z range get 0.
    for (int i = 0; i < 256; i++) {
      int y = by + (i >>> 4), z = bz + (i & 15);
      int mask = 0;
      if (x0 <= x1 && y >= Math.max(minY, b.min().y()) && y <= Math.min(maxY, b.max().y())
          && z >= b.min().z() && z <= b.max().z()) {
        if (r instanceof Region.Cuboid) {
          // A run of x1 - x0 + 1 ones shifted to the first x; with x0 = bx + 3 and x1 = bx + 6
          // this is 0b1111 << 3, which is 0x78.
          mask = ((1 << (x1 - x0 + 1)) - 1) << (x0 - bx);
        } else {
          for (int x = x0; x <= x1; x++) {
            if (r.contains(x, y, z)) {
              mask |= 1 << (x - bx);
            }
          }
        }
      }
      // Every one of the 256 rows is written, so the array can be reused between sections without
      // clearing it.
      rows[i] = mask;
      if (mask != 0) {
        n++;
      }
    }
    return n;
  }

  /**
   * Column masks of cells in {@code from} moved to where {@code t} carries them when the
   * transformed box is placed with its least corner at {@code to}.
   */
  public static Long2ObjectOpenHashMap<long[]> movedColumns(Long2ObjectOpenHashMap<long[]> columns, Box from,
                                                            BlockPos to, Transform t) {
    Long2ObjectOpenHashMap<long[]> out = new Long2ObjectOpenHashMap<>();
    int sx = from.sizeX(), sz = from.sizeZ();
    for (Long2ObjectMap.Entry<long[]> e : columns.long2ObjectEntrySet()) {
      // Block origin of the chunk column; each bit below is turned back into world x and z from
      // here.
      int cx = columnX(e.getLongKey()) << 4, cz = columnZ(e.getLongKey()) << 4;
      long[] words = e.getValue();
      for (int w = 0; w < words.length; w++) {
        // bits &= bits - 1 clears the lowest set bit, so the loop visits only set bits, from
        // lowest to highest.
        for (long bits = words[w]; bits != 0; bits &= bits - 1) {
          int bit = w << 6 | Long.numberOfTrailingZeros(bits);
          // The coordinates are made relative to from's least corner before mapping, since t works
          // on local positions in a box of size sx by sz.
          int lx = cx + (bit & 15) - from.min().x(), lz = cz + (bit >>> 4) - from.min().z();
          // Several source cells may land in the same target cell; the OR in set merges them into
          // one bit.
          int x = to.x() + t.mapX(lx, lz, sx, sz), z = to.z() + t.mapZ(lx, lz, sx, sz);
          set(out.computeIfAbsent(column(x >> 4, z >> 4), c -> new long[4]), x, z);
        }
      }
    }
    return out;
  }
}
