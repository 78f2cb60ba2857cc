/*
 * Forwards engine events to the player's editor as protocol messages, through ServerNet.push,
 * which drops them for players who never said hello.
 */
package dev.mivovex.mc.net;

import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.HistoryService;

import net.minecraft.server.level.ServerPlayer;

/**
 * The engine's events, pushed to the player's editor.
 */
public final class NetEditEvents implements EngineEditService.Events<ServerPlayer> {

    @Override public void historyChanged(ServerPlayer player, HistoryService.State state) {
        ServerNet.push(player, state.toMessage());
    }

    @Override public void dabRefused(ServerPlayer player, int strokeId, int seq, RejectReason reason) {
        ServerNet.push(player, new S2C.DabResult(strokeId, seq, reason));
    }

    /**
     * The stroke id is reported as the rejected request number, which matches what
     * ServerNet.request uses for BeginStroke.
     */
    @Override public void strokeEnded(ServerPlayer player, int strokeId, RejectReason reason) {
        ServerNet.push(player, new S2C.Rejected(strokeId, reason, "stroke " + strokeId + " ended"));
    }
}
