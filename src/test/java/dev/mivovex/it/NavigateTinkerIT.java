/*
 * Checks the navigate request against a wall built for it, and the two tinker requests. A jump
 * lands on top of the wall, a pass-through puts the player on the far side at ground level, and a
 * look straight up is refused. The tinker test sets a sign with text and refuses a later tinker
 * that would turn the cell into stone. It then changes an armor stand's name, glow and position,
 * and two undos remove both changes.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.core.tinker.EntityView;
import dev.mivovex.core.tinker.SignText;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.NavigateMode;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Navigating along the look, and tinkering with one block and one entity. */
class NavigateTinkerIT {

    @TempDir Path server;

    @Test
    void jumpsOntoAndPassesThroughWalls() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // a wall two high across x = 5
            run(s, 1, fill(box(5, -60, -2, 5, -59, 2), STONE));
            // looking east (yaw -90) from the eye at 0.5 -59.4 0.5
            assertEquals(new S2C.NavigateResult(true, 5.5, -58, 0.5, null), navigate(s, NavigateMode.JUMP));
            s.send("where alice").expect("where alice (5.5, -58.0, 0.5)");
            // navigate always sends the same eye position, so this move also starts from there: it
            // passes the wall at x 5 and lands at x 6.5 at height -60.
            assertEquals(new S2C.NavigateResult(true, 6.5, -60, 0.5, null), navigate(s, NavigateMode.THROUGH));
            s.send("where alice").expect("where alice (6.5, -60.0, 0.5)");
            // looking up finds nothing to land on
            s.c2s("alice", new C2S.Navigate(NavigateMode.JUMP, 0.5, -59.4, 0.5, 0, -90, 20));
            // The look is yaw 0 and pitch -90, straight up.
            assertEquals(RejectReason.INVALID, s.s2c("alice", S2C.NavigateResult.class, r -> true).reason());
        }
    }

    static S2C.NavigateResult navigate(StandIn s, NavigateMode mode) {
        // Yaw -90 and pitch 0 from a fixed eye, so each call starts from the same point wherever
        // the player now stands.
        s.c2s("alice", new C2S.Navigate(mode, 0.5, -59.4, 0.5, -90, 0, 20));
        return s.s2c("alice", S2C.NavigateResult.class, r -> true);
    }

    @Test
    void setsASignAndEditsAnEntity() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            SignText.Side front = new SignText.Side(List.of("Hello", "", "", ""), "black", false);
            // An oak sign at 2 -60 2 with Hello on the first front line and no back text.
            s.c2s("alice", new C2S.TinkerBlock(1, new BlockPos(2, -60, 2), 0, id(Blocks.OAK_SIGN), new SignText(front, null, false)));
            s.s2c("alice", S2C.HistoryState.class, h -> "Set \u00b7 Oak Sign".equals(h.nextUndo()));
            // Only the prefix of the logged block change for the player is matched.
            s.expect("blocks alice 2 -60 2 ");
            // Same cell, now asking for stone with no text: the request is refused and the sign
            // stays.
            s.c2s("alice", new C2S.TinkerBlock(5, new BlockPos(2, -60, 2), 0, STONE, null));
            assertEquals(RejectReason.INVALID, s.s2c("alice", S2C.Rejected.class, r -> r.request() == 5).reason());
            assertTrue(s.block(2, -60, 2).contains("oak_sign"));
            s.send("tile 2 -60 2").expect(l -> l.startsWith("tile 2 -60 2 ") && l.contains("Hello"));

            // As in the other entity tests, the 13-character "entity place " prefix is cut off to
            // get the UUID.
            UUID id = UUID.fromString(s.send("entity alice place armor_stand 3.5 -60 3.5").expect("entity place ").substring(13));
            s.c2s("alice", new C2S.TinkerEntity(2, id, List.of(new EntityEdit.Name("Bob", true), new EntityEdit.Toggle(EntityEdit.Flag.GLOWING, true),
                    new EntityEdit.Move(4.5, -60, 4.5, 90, 0))));
            // The view reports the applied state: moved to 4.5 with yaw 90, renamed, and glowing.
            assertEquals(new EntityView(id, "minecraft:armor_stand", 4.5, -60, 4.5, 90, 0, "Bob", true, Set.of(EntityEdit.Flag.GLOWING)),
                    s.s2c("alice", S2C.EntityResult.class, r -> r.request() == 2).view());
            s.s2c("alice", S2C.HistoryState.class, h -> "Change \u00b7 Armor Stand".equals(h.nextUndo()));
            // The first undo takes back the entity change and the second the sign, leaving air and
            // no block entity.
            HistoryIT.undo(s, 3);
            HistoryIT.undo(s, 4);
            assertTrue(s.block(2, -60, 2).contains("air"));
            s.send("tile 2 -60 2").expect("tile 2 -60 2 none");
        }
    }
}
