package dev.mivovex.server.engine;

import dev.mivovex.protocol.v2.Phase;

import java.util.UUID;

/**
 * Receives progress and the terminal outcome of a job.
 */
public interface JobListener {

    /**
     * The job completed or was cancelled.
     *
     * @param result the terminal outcome
     */
    void finished(JobResult result);

    /**
     * Progress updates as the job works through blocks.
     *
     * @param blocksDone  blocks handled so far
     * @param blocksTotal total blocks
     * @param phase       which pipeline stage is being reported
     */
    void progress(UUID jobId, long blocksDone, long blocksTotal, Phase phase);
}
