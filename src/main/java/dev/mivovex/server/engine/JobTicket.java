package dev.mivovex.server.engine;

import java.util.UUID;

/**
 * The receipt of a queued job.
 *
 * @param jobId          the job, as {@code cancel} takes it
 * @param estimatedCells the cells the job is expected to visit
 * @param label          a human label shown in chat
 */
public record JobTicket(UUID jobId, long estimatedCells, String label) { }
