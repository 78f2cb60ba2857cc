package dev.mivovex.server.platform;

/**
 * The world-border rectangle in block coordinates — west, east, north and south edges.
 *
 * @param west  the border's west edge (minimum x)
 * @param east  the border's east edge (maximum x)
 * @param north the border's north edge (minimum z)
 * @param south the border's south edge (maximum z)
 */
public record BorderBounds(double west, double east, double north, double south) {}
