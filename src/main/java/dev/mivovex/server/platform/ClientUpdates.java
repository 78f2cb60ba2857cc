package dev.mivovex.server.platform;

/**
 * The platform's update output toward the client.
 */
public interface ClientUpdates {

    /**
     * Flush the update at the packed position {@code pos}; {@code urgent} marks it as high priority.
     */
    void flush(long pos, boolean urgent);

    /**
     * Flush the given batch of packed updates.
     */
    void flushNext(long[] updates);
}
