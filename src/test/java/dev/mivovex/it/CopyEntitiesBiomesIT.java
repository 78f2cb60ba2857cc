/*
 * Copies an 8 by 4 by 8 desert area holding an armor stand, pastes it a quarter turn around, and
 * checks the pasted biome and stand before undoing the paste. It then builds a one-cell schematic
 * in NBT whose structure block carries a name, uploads and pastes it, and checks that the placed
 * tile keeps that name.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.box;
import static dev.mivovex.it.EditJobsIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A copy that carries its entities and biomes, pasted turned and undone; an operator's upload keeps operator-only data. */
class CopyEntitiesBiomesIT {

    private static final String A = "alice";

    @TempDir Path server;

    @Test
    void aCopiedStandAndDesertArePastedTurnedAndUndone() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor(A);
            run(s, 1, new OpSpec.BiomeFill(box(0, -60, 0, 7, -57, 7), "minecraft:desert", false, Symmetry.NONE));
            s.send("entity " + A + " place armor_stand 1.5 -60 2.5").expect("entity place ");
            // Both flags are true so that the stand and the biome travel with the blocks; the
            // origin is the box's lower corner.
            s.c2s(A, new C2S.Copy(2, box(0, -60, 0, 7, -57, 7), new BlockPos(0, -60, 0), true, true));
            s.s2c(A, S2C.ClipboardReady.class, r -> r.request() == 2);
            OpSpec.PasteMany paste = new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.CLIPBOARD, null),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(32, -60, 32), Orientation.of(Transform.rotation(1)))),
                    new PasteOptions(false, false, true, PasteOptions.Into.EVERYTHING, true), Symmetry.NONE);
            assertEquals(JobOutcome.COMPLETED, run(s, 3, paste).outcome());
            // Under rotation(1) a cell offset (x, z) lands at (-z, x). The copied x 0..7, z 0..7
            // therefore becomes x 25..32, z 32..39 at origin (32, 32), which contains (28, 36).
            s.send("biome 28 -60 36").expect("biome 28 -60 36 minecraft:desert");
            s.send("entities").expect("entities world 3");
            s.expect(" minecraft:armor_stand 1.5 -60.0 2.5 ");
            // The stand's cell (1, 2) turns to (-2, 1), which is cell (30, 33) from (32, 32), with
            // its centre at (30.5, 33.5); the original stays at (1.5, 2.5).
            s.expect(" minecraft:armor_stand 30.5 -60.0 33.5 ");

            HistoryIT.undo(s, 4);
            s.send("biome 28 -60 36").expect("biome 28 -60 36 minecraft:plains");
            // The undo puts back the pasted area's biome and removes the pasted stand, leaving one
            // entity fewer.
            s.send("entities").expect("entities world 2");

            // an operator's upload keeps the data of its structure block
            NbtCompound blocks = new NbtCompound().put("Palette", new NbtCompound().put("minecraft:structure_block", 0)).put("Data", new byte[1])
                    .put("BlockEntities", List.of(new NbtCompound().put("Pos", new int[3]).put("Id", "minecraft:structure_block")
                            .put("Data", new NbtCompound().put("name", "it:hut"))));
            // The schematic is version 3 with width, height and length 1. Palette maps the block
            // to index 0, Data holds that one index for the single cell, and the block entity at
            // position (0, 0, 0) carries the name.
            byte[] file = NbtIo.toBytes(new NbtCompound().put("Schematic", new NbtCompound().put("Version", 3)
                    .put("Width", (short) 1).put("Height", (short) 1).put("Length", (short) 1).put("Blocks", blocks)));
            s.c2s(A, new StreamOpen(5, StreamKind.GENERATED_UPLOAD, 5, file.length, "op"));
            s.s2c(A, StreamCredit.class, c -> c.id() == 5);
            s.c2s(A, new StreamData(5, file)).c2s(A, new StreamEnd(5, Sha256.of(file)));
            s.s2c(A, S2C.AssetLoaded.class, l -> l.request() == 5);
            run(s, 6, new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.GENERATED, "op"),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(40, -60, 40), Orientation.IDENTITY)), PasteOptions.DEFAULT, Symmetry.NONE));
            // The tile line must still carry the structure block's name after the paste.
            assertTrue(s.send("tile 40 -60 40").expect("tile 40 -60 40 ").contains("it:hut"));
        }
    }
}
