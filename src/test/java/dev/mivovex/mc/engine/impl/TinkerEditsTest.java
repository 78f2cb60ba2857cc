/*
 * Checks that TinkerEdits.block refuses two edits and leaves the world untouched. The first edit
 * expects a state the world does not hold. The second matches the world but falls in a chunk whose
 * permit is DENY. McHost and PlatformPermissions are dynamic proxies made by fake, which answer
 * each call from the method name alone. A one-element array lets the test switch the chunk permit
 * from ALLOW to DENY between the two calls.
 */
package dev.mivovex.mc.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.platform.PlatformPermissions;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TinkerEditsTest {

    @TempDir
    Path dir;

    @Test
    void aBlockThatChangedOrIsProtectedIsLeftAlone() {
        MinecraftServer server = new MinecraftServer(dir);
        ServerLevel world = server.createLevel("world", Level.OVERWORLD);
        world.getChunk(0, 0);
        ServerPlayer player = new ServerPlayer(server, world, new GameProfile(UUID.randomUUID(), "Ann"));
        McStateSpace states = McStateSpace.build(true);
        // An array rather than a local boolean, because the lambda below can only capture an
        // effectively final variable yet must see the value change later.
        boolean[] open = {true};
        // Any method named "has" answers true; every other permissions method answers the current
        // permit, ALLOW while open[0] is true and DENY after it.
        PlatformPermissions<?, ?> permissions = fake(PlatformPermissions.class,
                name -> name.equals("has") ? true : open[0] ? ChunkPermit.ALLOW : ChunkPermit.DENY);
        // The host answers states() with the real state space and every other call with the
        // permissions proxy.
        McHost host = fake(McHost.class, name -> name.equals("states") ? states : permissions);
        TinkerEdits tinker = new TinkerEdits(null, host);
        dev.mivovex.core.BlockPos at = new dev.mivovex.core.BlockPos(1, 100, 1);
        int stone = Block.getId(Blocks.STONE.defaultBlockState());

        // the client expects stone where the world holds air
        assertEquals(RejectReason.INVALID, assertThrows(EditRejected.class,
                () -> tinker.block(player, at, stone, stone, null)).reason());
        open[0] = false;
        // This call expects air, which the world holds, so it gets past the state check and is
        // stopped only by the DENY permit.
        assertEquals(RejectReason.PROTECTED, assertThrows(EditRejected.class,
                () -> tinker.block(player, at, states.air(), stone, null)).reason());
        // Neither refused edit wrote stone, so the cell is still air.
        assertTrue(world.getBlockState(new BlockPos(1, 100, 1)).isAir());
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName()));
    }
}
