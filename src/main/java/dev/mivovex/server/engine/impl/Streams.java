/*
 * Holds byte streams per player and sends them in frames paced by client credit. open sends the
 * header, files the stream under the player's id and flushes, which sends nothing yet because
 * credit starts at zero. credit adds bytes and flushes again; once every byte is sent the stream
 * is removed and its end frame carries the SHA-256 of the data. abort, forget and clear drop
 * streams without sending anything.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.Sha256;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The streams the server sends to players. A stream opens with {@link StreamOpen}; its bytes go out
 * as {@link StreamData} only within the credit the client grants with {@link StreamCredit}, and
 * {@link StreamEnd} closes it with the digest of the whole. Ids are unique across every sender, so
 * the network may hand a client's credit or abort to each one that sends streams. Server thread only.
 */
final class Streams<P> {

    /** The most bytes one data frame carries. */
    static final int CHUNK = 64 * 1024;

    /**
     * Static, so every Streams instance draws from one counter; this shared counter is what keeps
     * ids unique across senders. It starts at 1 << 30.
     */
    private static final AtomicInteger IDS = new AtomicInteger(1 << 30);

    /**
     * sent counts the bytes already framed; credit is what the client granted and has not yet been
     * used, kept as a long because grants add up.
     */
    private static final class Out {
        final byte[] data;
        int sent;
        long credit;

        Out(byte[] data) { this.data = data; }
    }

    private final Function<P, UUID> ids;
    /**
     * Player id to that player's open streams, by stream id.
     */
    private final Map<UUID, Map<Integer, Out>> open = new HashMap<>();
    /**
     * Messages are dropped until sender is called.
     */
    private BiConsumer<P, S2C> send = (player, message) -> { };

    Streams(Function<P, UUID> ids) {
        this.ids = ids;
    }

    void sender(BiConsumer<P, S2C> send) { this.send = send; }

    void send(P player, S2C message) { send.accept(player, message); }

    /** Opens a stream of {@code data}; it goes out as the client grants credit. */
    int open(P player, StreamKind kind, int request, String name, byte[] data) {
        int id = IDS.getAndIncrement();
        send(player, new StreamOpen(id, kind, request, data.length, name));
        Out out = new Out(data);
        open.computeIfAbsent(ids.apply(player), k -> new HashMap<>()).put(id, out);
        // With zero credit nothing is framed yet, except that empty data ends at once with its
        // digest.
        flush(player, id, out);
        return id;
    }

    /** Sends what the credit allows; false when the id is none of these streams. */
    boolean credit(P player, StreamCredit credit) {
        Out out = streams(player).get(credit.id());
        if (out == null) return false;
        // Grants accumulate; credit beyond the remaining bytes is left unused once the stream
        // ends.
        out.credit += credit.bytes();
        flush(player, credit.id(), out);
        return true;
    }

    /** Drops a stream the client aborted; false when the id is none of these streams. */
    boolean abort(P player, int id) {
        // A stream that already finished has been removed, so aborting it returns false.
        return streams(player).remove(id) != null;
    }

    /** Every stream of the players that match ends unsent. */
    void forget(Predicate<UUID> players) { open.keySet().removeIf(players); }

    void clear() { open.clear(); }

    private Map<Integer, Out> streams(P player) {
        return open.getOrDefault(ids.apply(player), Map.of());
    }

    private void flush(P player, int id, Out out) {
        while (out.sent < out.data.length && out.credit > 0) {
            // A frame is the smallest of 64 KiB, the credit left and the bytes left. For 100000
            // bytes and 80000 credit the frames are 65536 then 14464, leaving 20000 bytes to wait
            // for more credit.
            int n = (int) Math.min(Math.min(CHUNK, out.credit), out.data.length - out.sent);
            // Each frame gets its own copy of the range.
            send(player, new StreamData(id, Arrays.copyOfRange(out.data, out.sent, out.sent + n)));
            out.sent += n;
            out.credit -= n;
        }
        // The digest covers the whole data, not the last frame.
        if (out.sent == out.data.length) {
            streams(player).remove(id);
            send(player, new StreamEnd(id, Sha256.of(out.data)));
        }
    }
}
