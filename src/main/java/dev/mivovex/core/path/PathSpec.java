/*
 * Validates and freezes a path description. The waypoints are copied into an unmodifiable list of
 * 2 to 64 entries, the kind must be present, and sag must be finite. sag is kept for every kind,
 * but PathSampler reads it only for hanging spans.
 */
package dev.mivovex.core.path;

import dev.mivovex.core.BlockPos;

import java.util.List;
import java.util.Objects;

/**
 * A path through waypoints: the kind of line joining them and, for {@link PathKind#HANGING}, how
 * many blocks each span dips at its middle.
 */
public record PathSpec(List<BlockPos> points, PathKind kind, double sag) {

    /** The most waypoints a path may have. */
    public static final int MAX_POINTS = 64;

    public PathSpec {
        // List.copyOf rejects a null point.
        points = List.copyOf(points);
        Objects.requireNonNull(kind);
        if (points.size() < 2 || points.size() > MAX_POINTS) {
            throw new IllegalArgumentException("A path needs 2-" + MAX_POINTS + " points");
        }
        if (!Double.isFinite(sag)) throw new IllegalArgumentException("A sag must be finite");
    }
}
