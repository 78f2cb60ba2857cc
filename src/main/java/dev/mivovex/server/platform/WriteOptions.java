package dev.mivovex.server.platform;

import java.util.UUID;

/**
 * The switches for one world-write pass.
 *
 * @param physics run block physics and neighbour updates on the written cells
 * @param owner   the player the writes belong to (fluid they place is followed for them), or null
 */
public record WriteOptions(boolean physics, UUID owner) { }
