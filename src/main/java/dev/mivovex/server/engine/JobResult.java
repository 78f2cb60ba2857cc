package dev.mivovex.server.engine;

import dev.mivovex.protocol.v2.JobOutcome;

import java.util.UUID;

/**
 * The terminal outcome of a job.
 *
 * @param jobId            the job
 * @param outcome          how it ended
 * @param changed          cells changed
 * @param skippedProtected cells left alone because the player may not write them
 * @param skippedConflicts cells left alone because they changed since (undo and redo)
 */
public record JobResult(UUID jobId, JobOutcome outcome, long changed, long skippedProtected,
                        long skippedConflicts) { }
