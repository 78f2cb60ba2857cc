package dev.mivovex.server.platform;

import java.util.UUID;

/**
 * A player's identity: a UUID and a display name.
 */
public record Profile(UUID id, String name) { }
