package dev.mivovex.server.platform;

import dev.mivovex.core.world.WorldReader;

/**
 * The platform's live world read, usable wherever a {@link WorldReader} is expected.
 */
public interface LiveReader extends WorldReader {

    /**
     * Invalidate any state cached by this reader.
     */
    void invalidate();
}
