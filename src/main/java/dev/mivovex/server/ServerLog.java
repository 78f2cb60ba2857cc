package dev.mivovex.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The shared server logger. */
public final class ServerLog {
    public static final String NAME = "mivovex";
    /**
     * Every class logging through this shares the one logger named "mivovex".
     */
    public static final Logger LOG = LoggerFactory.getLogger(NAME);

    private ServerLog() {}
}
