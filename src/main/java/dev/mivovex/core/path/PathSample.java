package dev.mivovex.core.path;

/**
 * One sample along a path - its centre and its arc-length coordinate.
 *
 * @param x world x of the sample
 * @param y world y of the sample
 * @param z world z of the sample
 * @param along arc-length coordinate of the sample
 */
public record PathSample(double x, double y, double z, double along) {}
