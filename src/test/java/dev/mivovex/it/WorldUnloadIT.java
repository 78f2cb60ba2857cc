/*
 * Loads a second world w2 and starts two fills there, then moves alice out and unloads w2 while
 * the larger stone fill still runs. The unload report must count one ended job and one column of
 * fluid marks written, and the stone fill must finish cancelled with no blocks changed.
 */
package dev.mivovex.it;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A world unloaded while a job runs in it: the job ends, the fluid marks are written. */
class WorldUnloadIT {

    @TempDir Path server;

    @Test
    void unloadEndsItsJobsAndWritesFluidMarks() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            standIn.send("world w2").send("join alice").send("op alice").send("tp alice w2");
            // The single-cell water fill is allowed to finish first, so at unload time only the
            // stone fill is running, and the report counts 1 job next to the one column the water
            // marked.
            standIn.send("as alice /mivovex fill 0 -60 0 0 -60 0 water").tick(5).expect("fill job");
            standIn.send("as alice /mivovex fill 2 -59 2 14 -50 14 stone").expect("chat alice Fill started");
            standIn.send("tp alice world").send("unload w2");
            assertTrue(standIn.expect("world w2 is unloading: 1 jobs and 0 scatter previews ended there")
                    .endsWith("the fluid marks of 1 columns written"));
            assertTrue(standIn.expect("fill job").contains("finished: CANCELLED, 0 changed"));
            standIn.expect("unloaded w2");
        }
    }
}
