package dev.mivovex.core.transform;

/**
 * How a turned object takes its cells from the source.
 */
public enum Resampling
{
    /** The nearest source block. */
    NEAREST,

    /** Keep the source rasterization. */
    EXACT,

    /** Smooth the source surfaces. */
    SMOOTH
}
