/*
 * Checks that editor permissions follow the server's. A player with neither op nor nodes gets an
 * empty mask and a refusal. Granting the node lets a fill through and pushes the new mask, and
 * revoking it pushes an empty mask and cancels the queued fill. Op brings the ADMIN bit. The push
 * is repeated with LuckPerms loaded. Under WorldGuard, a one-column region skips its cell, and an
 * unusable protection refuses every cell.
 */
package dev.mivovex.it;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.engine.Perm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditorIT.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Permission nodes with the op fallback, the mask pushed on changes, and WorldGuard regions. */
class PermissionsIT {

    @TempDir Path server;

    /**
     * Says hello as the client would and returns the welcome, without joining or opping the
     * player.
     */
    private static S2C.Welcome hello(StandIn standIn, String player) {
        standIn.c2s(player, new C2S.Hello(ProtocolV2.VERSION, "it"));
        return standIn.s2c(player, S2C.Welcome.class);
    }

    @Test
    void nodesFallBackToOpAndChangesArePushed() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            standIn.send("join bob");
            // Joined but not opped, so no bits are set.
            assertEquals(0, hello(standIn, "bob").permissions().bits());
            standIn.c2s("bob", fill(1, 1));
            assertEquals(RejectReason.NO_PERMISSION, standIn.s2c("bob", S2C.Rejected.class).reason());
            // The node alone is enough: the next fill is accepted, and a mask with only the EDIT
            // bit follows.
            standIn.send("perm bob mivovex.edit true").c2s("bob", fill(2, 1));
            assertEquals(2, standIn.s2c("bob", S2C.JobAccepted.class).request());
            assertEquals(Perm.EDIT.bit(), standIn.s2c("bob", S2C.Permissions.class).mask().bits());
            // the queued, not yet ticked fill ends when the node is taken away
            standIn.send("perm bob mivovex.edit false");
            assertEquals(0, standIn.s2c("bob", S2C.Permissions.class).mask().bits());
            assertEquals(JobOutcome.CANCELLED, standIn.s2c("bob", S2C.JobFinished.class).outcome());
            standIn.send("op bob");
            assertTrue(standIn.s2c("bob", S2C.Permissions.class).mask().has(Perm.ADMIN.bit()));
        }
    }

    @Test
    void luckPermsChangesArePushed() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            // LuckPerms is loaded and then reloaded twice before the player joins; a node change
            // must still be pushed afterward.
            standIn.send("luckperms").send("reload").send("reload").send("join bob");
            assertEquals(0, hello(standIn, "bob").permissions().bits());
            standIn.send("perm bob mivovex.edit true");
            // p -> true selects the ticking overload of s2c and takes the first Permissions frame.
            assertEquals(Perm.EDIT.bit(), standIn.s2c("bob", S2C.Permissions.class, p -> true).mask().bits());
        }
    }

    @Test
    void worldGuardRegionsSkipCellsAndAnUnusableOneRefusesAll() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            standIn.send("worldguard").send("reload").expect("protection: WorldGuard");
            // The region spans x 0, z 0 from -64 to 0, which holds one of the fill's four cells.
            standIn.send("region define r 0 -64 0 0 0 0").send("join bob").send("perm bob mivovex.edit true");
            hello(standIn, "bob");
            standIn.c2s("bob", fill(1, 1)).tick(5);
            S2C.JobFinished done = standIn.s2c("bob", S2C.JobFinished.class);
            // Four cells: three change and one is skipped as protected.
            assertEquals(3, done.changed());
            assertEquals(1, done.skippedProtected());
            standIn.send("worldguard unusable true").send("reload").expect("protection: WorldGuard (unusable: refusing all)");
            hello(standIn, "bob");
            // With protection unusable, every cell is refused, so the stone left at 1 -60 1 stays.
            standIn.c2s("bob", fill(2, 0)).tick(5);
            done = standIn.s2c("bob", S2C.JobFinished.class);
            assertEquals(0, done.changed());
            assertEquals(3, done.skippedProtected());
            assertEquals("Block{minecraft:stone}", standIn.block(1, -60, 1));
        }
    }
}
