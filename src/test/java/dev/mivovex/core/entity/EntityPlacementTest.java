/*
 * Checks that an entity carried through a quarter-turn placement follows the block mapping. Its
 * position, yaw, pitch and attached block are mapped and then offset to the paste origin.
 */
package dev.mivovex.core.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;

import org.junit.jupiter.api.Test;

class EntityPlacementTest {

    @Test
    void aQuarterTurnTurnsPositionLookAndAttachBlock() {
        // Position (0.5, 1.5, 2.5), yaw 0, pitch 30, attached to block (0, 1, 3).
        EntitySnapshot frame = new EntitySnapshot("test:item_frame", 0.5, 1.5, 2.5, 0f, 30f,
                new BlockPos(0, 1, 3), new byte[0], true);
        EntityPlacement.Placed placed = EntityPlacement.place(frame, Orientation.of(Transform.rotation(1)),
                new BlockPos(2, 3, 4), new BlockPos(100, 64, 200));
        // Looking south (+z) turns to looking west (-x); the pitch stays.
        assertEquals(90f, placed.yaw(), 1e-4);
        assertEquals(30f, placed.pitch(), 1e-4);
        // The expected attach cell comes from the block mapping itself, so the entity and block
        // mappings are checked against each other.
        BlockPos cell = Orientation.of(Transform.rotation(1)).mapCell(0, 1, 3, 2, 3, 4);
        assertEquals(new BlockPos(100 + cell.x(), 65, 200 + cell.z()), placed.attached());
        // y only shifts by 64, from 1.5 to 65.5. After the turn, x and z come out as 1.5 and 0.5
        // before the origin is added.
        assertArrayEquals(new double[] {100 + 1.5, 65.5, 200 + 0.5}, new double[] {placed.x(), placed.y(), placed.z()}, 1e-9);
    }
}
