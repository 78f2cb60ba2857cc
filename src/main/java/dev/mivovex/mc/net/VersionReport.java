/*
 * Builds the text for the version command: the product, engine, protocol and game builds, then the
 * editor connection state of the viewer and, for admins, every online player.
 */
package dev.mivovex.mc.net;

import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.loader.Loaders;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.ProtocolV2;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.server.level.ServerPlayer;

/**
 * The text of {@code /mivovex version}: the builds, and who is connected with an editor.
 */
public final class VersionReport {

    private VersionReport() {}

    /**
     * The viewer (null for the console) sees their own editor connection; an admin sees every
     * online player's.
     */
    public static String text(ServerPlayer viewer, List<ServerPlayer> online, boolean admin) {
        StringBuilder text = new StringBuilder("Mivovex ").append(Mivovex.productBuildId())
                .append(" (engine ").append(Mivovex.buildId())
                .append(", protocol ").append(ProtocolV2.VERSION)
                .append(", Minecraft ").append(SharedConstants.VERSION_STRING).append(')');
        // The console passes a null viewer and gets no line of its own. An admin who is also a
        // player sees themselves twice, once as the viewer and once in the list.
        if (viewer != null) text.append("\nYour editor: ").append(connection(viewer));
        if (admin) {
            for (ServerPlayer player : online) {
                text.append('\n').append(player.getGameProfile().getName()).append(": ").append(connection(player));
            }
        }
        return text.toString();
    }

    private static String connection(ServerPlayer player) {
        C2S.Hello hello = ServerNet.hello(player);
        String reach = Loaders.server().canSendS2C(player) ? "reachable" : "not reachable";
        // Whether the player can be reached is reported separately from the hello. For example, a
        // player whose loader accepts the channel but who never said hello shows "not connected
        // (reachable)".
        return hello == null ? "not connected (" + reach + ")"
                : hello.client() + ", protocol " + hello.version() + " (" + reach + ")";
    }
}
