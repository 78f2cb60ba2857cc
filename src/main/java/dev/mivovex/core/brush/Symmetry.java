/*
 * Holds a stroke's or paste's horizontal symmetry and maps points, cells, boxes and facings
 * through each of its images. The axis is stored doubled so that all the maths stays integral.
 * Point maps scale it by 8 or 16 into sixteenths, while cell maps halve it and work in long. As a
 * result an image past the int range is reported by imageBox and never wraps silently. images()
 * lists the maps a mode uses, with IDENTITY always first.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.region.Facing;
import dev.mivovex.core.transform.Mirror;

import java.util.List;
import java.util.Objects;

/**
 * The horizontal mirror or turn symmetry of a stroke or a paste, about a vertical axis or plane at
 * {@code (x2 / 2, z2 / 2)}: twice the block coordinate, so an odd value stands on a block's centre and
 * an even one on the face between two blocks. Every map is exact on points (in sixteenths), cells,
 * boxes and facings.
 */
public record Symmetry(Mode mode, int x2, int z2) {

    /** No symmetry: only the identity. */
    public static final Symmetry NONE = new Symmetry(Mode.NONE, 0, 0);

    /** Which images take part; at most four. */
    public enum Mode {
        NONE, MIRROR_X, MIRROR_Z, MIRROR_XZ, TURN_2, TURN_4
    }

    /** One image: a mirror along an axis, or clockwise quarter turns seen from above. */
    public enum Image {
        IDENTITY(0, Mirror.NONE), MIRROR_X(0, Mirror.X), MIRROR_Z(0, Mirror.Z),
        TURN_90(1, Mirror.NONE), TURN_180(2, Mirror.NONE), TURN_270(3, Mirror.NONE);

        private final int quarterTurnsCw;
        private final Mirror mirror;

        Image(int quarterTurnsCw, Mirror mirror) {
            this.quarterTurnsCw = quarterTurnsCw;
            this.mirror = mirror;
        }

        public int quarterTurnsCw() {
            return quarterTurnsCw;
        }

        public Mirror mirror() {
            return mirror;
        }

        /** The image that takes this one back; only the quarter turns differ from themselves. */
        public Image inverse() {
            // Mirrors and the half turn undo themselves, so only TURN_90 and TURN_270 swap.
            return this == TURN_90 ? TURN_270 : this == TURN_270 ? TURN_90 : this;
        }
    }

    public Symmetry {
        Objects.requireNonNull(mode);
        // A quarter turn maps cells onto cells only when the axis stands on a cell centre or corner.
        if (mode == Mode.TURN_4 && ((x2 + z2) & 1) != 0) {
            throw new IllegalArgumentException("A quarter-turn axis must stand on a block centre or corner");
        }
    }

    /** The images of this symmetry, the identity first. */
    public List<Image> images() {
        // MIRROR_XZ adds TURN_180 because mirroring in both x and z is a half turn; no mode gives
        // more than four images, which matches the four-dab limit of a step.
        return switch (mode) {
            case NONE -> List.of(Image.IDENTITY);
            case MIRROR_X -> List.of(Image.IDENTITY, Image.MIRROR_X);
            case MIRROR_Z -> List.of(Image.IDENTITY, Image.MIRROR_Z);
            case MIRROR_XZ -> List.of(Image.IDENTITY, Image.MIRROR_X, Image.MIRROR_Z, Image.TURN_180);
            case TURN_2 -> List.of(Image.IDENTITY, Image.TURN_180);
            case TURN_4 -> List.of(Image.IDENTITY, Image.TURN_90, Image.TURN_180, Image.TURN_270);
        };
    }

    /** The image of a point's x, both coordinates in sixteenths. */
    public int imageX(Image image, int x16, int z16) {
        return switch (image) {
            case IDENTITY, MIRROR_Z -> x16;
            // Reflection about 8 * x2 sixteenths: with x2 = 11, the axis stands on the centre of
            // block 5, so x16 = 40 (2.5 blocks) maps to 176 - 40 = 136 (8.5 blocks).
            case MIRROR_X, TURN_180 -> 16 * x2 - x16;
            // A clockwise quarter turn about (8 * x2, 8 * z2) turns the offset (dx, dz) into (-dz,
            // dx), so a point north of the axis lands east of it.
            case TURN_90 -> 8 * (x2 + z2) - z16;
            case TURN_270 -> 8 * (x2 - z2) + z16;
        };
    }

    /** The image of a point's z, both coordinates in sixteenths. */
    public int imageZ(Image image, int x16, int z16) {
        return switch (image) {
            case IDENTITY, MIRROR_X -> z16;
            case MIRROR_Z, TURN_180 -> 16 * z2 - z16;
            case TURN_90 -> 8 * (z2 - x2) + x16;
            case TURN_270 -> 8 * (x2 + z2) - x16;
        };
    }

    /** The x of a cell's image; it may leave the int range. */
    public long cellX(Image image, int x, int z) {
        return switch (image) {
            case IDENTITY, MIRROR_Z -> x;
            // A cell spans [x, x + 1), so its mirror spans [x2 - x - 1, x2 - x): with x2 = 11,
            // cell 3 maps to 7 and cell 5 maps to itself. Long maths keeps the result from
            // wrapping.
            case MIRROR_X, TURN_180 -> x2 - 1L - x;
            // Halving is exact when x2 + z2 is even, as the constructor ensures for TURN_4: with
            // the axis on the corner x2 = z2 = 0, cell (2, 0) maps to (-1, 2).
            case TURN_90 -> ((long) x2 + z2) / 2 - z - 1;
            case TURN_270 -> ((long) x2 - z2) / 2 + z;
        };
    }

    /** The z of a cell's image; it may leave the int range. */
    public long cellZ(Image image, int x, int z) {
        return switch (image) {
            case IDENTITY, MIRROR_X -> z;
            case MIRROR_Z, TURN_180 -> z2 - 1L - z;
            case TURN_90 -> ((long) z2 - x2) / 2 + x;
            case TURN_270 -> ((long) x2 + z2) / 2 - x - 1;
        };
    }

    /**
     * The cells of a box's image, the y range kept.
     *
     * @throws IllegalArgumentException when the image leaves the int range
     */
    public Box imageBox(Image image, Box box) {
        BlockPos a = box.min(), b = box.max();
        long ax = cellX(image, a.x(), a.z()), az = cellZ(image, a.x(), a.z());
        long bx = cellX(image, b.x(), b.z()), bz = cellZ(image, b.x(), b.z());
        // If any image corner leaves the int range, the whole box fails instead of wrapping to a
        // distant cell.
        if (ax != (int) ax || az != (int) az || bx != (int) bx || bz != (int) bz) {
            throw new IllegalArgumentException("The " + image + " image of " + box + " lies outside the world");
        }
        // Box.of sorts the corners again, because a mirror or turn can swap which image corner is
        // the smaller.
        return Box.of(new BlockPos((int) ax, a.y(), (int) az), new BlockPos((int) bx, b.y(), (int) bz));
    }

    /** The image of a facing; up and down are kept. */
    public static Facing imageFacing(Image image, Facing facing) {
        // Vertical facings return before the switch, so the turn arms only ever see horizontal
        // facings, matching the clockwise order of the cell maps.
        if (facing.axis() == 1) return facing;
        return switch (image) {
            case IDENTITY -> facing;
            case MIRROR_X -> facing.axis() == 0 ? facing.opposite() : facing;
            case MIRROR_Z -> facing.axis() == 2 ? facing.opposite() : facing;
            case TURN_180 -> facing.opposite();
            case TURN_90 -> switch (facing) { case NORTH -> Facing.EAST; case EAST -> Facing.SOUTH;
                case SOUTH -> Facing.WEST; default -> Facing.NORTH; };
            case TURN_270 -> switch (facing) { case NORTH -> Facing.WEST; case WEST -> Facing.SOUTH;
                case SOUTH -> Facing.EAST; default -> Facing.NORTH; };
        };
    }
}
