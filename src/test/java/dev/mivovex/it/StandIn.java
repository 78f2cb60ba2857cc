/*
 * Runs a server process on the test's own class path and talks to it through standard input and
 * output. A daemon thread appends each output line to a list under that list's monitor and wakes
 * waiters. The expect methods scan from the oldest line for one not yet taken and mark it, so a
 * line ends at most one wait, and two waits for the same text need two lines. Frames to a player
 * arrive as s2c lines with hex payloads decoded by the project codec, and frames from a player go
 * in as c2s lines. Construction returns once the server is ready, and close stops it.
 */
package dev.mivovex.it;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.Codec;
import dev.mivovex.protocol.v2.ProtocolException;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.S2C;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;

/**
 * The stand-in server (stubs' {@code org.bukkit.craftbukkit.Main}) in a process of its own, on
 * the built plug-in jar, driven through its console as an operator and an editor client would:
 * lines in, log, chat and {@code s2c NAME HEX} frames out. It ticks only when told to.
 */
final class StandIn implements AutoCloseable {

    /**
     * The longest one expect waits, in milliseconds.
     */
    private static final long WAIT_MILLIS = 60_000;

    private final Process process;
    private final Writer console;
    /**
     * Every output line since start, in order; its own monitor guards both lists.
     */
    private final List<String> out = new ArrayList<>();
    /** Lines already matched by an expectation; each line is matched once. */
    private final List<Boolean> taken = new ArrayList<>();

    /** {@code properties}: more {@code -Dname=value} options for the server, e.g. {@code -Dstandin.minecraft=1.20.6}. */
    StandIn(Path serverDir, String... properties) {
        try {
            // autotick=false keeps the world still between tick commands; the child reuses this
            // JVM's java binary and class path.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstandin.autotick=false", "-cp", System.getProperty("java.class.path")));
            command.addAll(List.of(properties));
            // The class name is followed by the jar path from the mivovex.jar system property and
            // the server directory.
            command.addAll(List.of("org.bukkit.craftbukkit.Main", System.getProperty("mivovex.jar"), serverDir.toString()));
            // stderr is merged into stdout, so errors also appear in the dump when an expect
            // fails.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(line);
                        // taken grows with out, keeping the two lists index-aligned.
                        taken.add(false);
                        out.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Blocks until the ready line, so callers can send commands at once.
        expect(line -> line.contains("Done; type commands"));
    }

    /** One console line. */
    StandIn send(String line) {
        try {
            console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** The first line not matched before that matches, waiting for it. */
    String expect(Predicate<String> match) {
        long until = System.currentTimeMillis() + WAIT_MILLIS;
        synchronized (out) {
            while (true) {
                for (int i = 0; i < out.size(); i++) {
                    // Each pass starts at the oldest line, so the earliest untaken match wins even
                    // if it arrived before the call.
                    if (!taken.get(i) && match.test(out.get(i))) {
                        taken.set(i, true);
                        return out.get(i);
                    }
                }
                long left = until - System.currentTimeMillis();
                // Fails at the deadline, or sooner once the process has died, but never in the
                // wait's first second, so lines written just before exit can still be read.
                if (left <= 0 || !process.isAlive() && left < WAIT_MILLIS - 1000)
                    throw new AssertionError("no such line; the output was:\n" + String.join("\n", out));
                try {
                    // Waits at most 200 ms, so the deadline and liveness checks run even when no
                    // output comes.
                    out.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** A line containing {@code text}. */
    String expect(String text) {
        return expect(line -> line.contains(text));
    }

    /** Whether some line so far contains {@code text}. */
    boolean saw(String text) {
        synchronized (out) {
            // saw and count ignore taken and see matched and unmatched lines alike.
            return out.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** How many lines so far contain {@code text}. */
    long count(String text) {
        synchronized (out) {
            return out.stream().filter(line -> line.contains(text)).count();
        }
    }

    StandIn tick(int n) {
        send("tick " + n);
        // Every tick command is answered with a ticked line; waiting for it keeps later sends
        // after the tick.
        expect(line -> line.startsWith("ticked "));
        return this;
    }

    /** The block state at a cell, as the stand-in prints it. */
    String block(int x, int y, int z) {
        String prefix = "block " + x + " " + y + " " + z + " ";
        // The query is the prefix without its trailing space; the answer repeats the coordinates,
        // so what follows the prefix is the state alone.
        send(prefix.trim());
        return expect(line -> line.startsWith(prefix)).substring(prefix.length());
    }

    /** The entities of the main world, one line each, as the {@code entities} console line prints them. */
    List<String> entities() {
        send("entities");
        // The header is "entities world " (15 characters) followed by the count.
        int count = Integer.parseInt(expect(line -> line.startsWith("entities world ")).substring(15));
        List<String> lines = new ArrayList<>();
        // Takes one line per entity; requiring " name=" excludes the other lines that start with
        // "entity ", such as the place and touch replies.
        for (int i = 0; i < count; i++) lines.add(expect(line -> line.startsWith("entity ") && line.contains(" name=")));
        return lines;
    }

    /** One frame on {@code mivovex:c2s}, built with the project's codec. */
    StandIn c2s(String player, C2S message) {
        try {
            // The frame bytes go as hex on one console line; an encoding failure fails the test.
            return send("c2s " + player + " " + HexFormat.of().formatHex(Codec.encodeC2S(message)));
        } catch (ProtocolException e) {
            throw new AssertionError(e);
        }
    }

    /** Joins an operator whose editor client says hello; the welcome. */
    S2C.Welcome editor(String player) {
        // Join, op, then hello, so the welcome carries operator permissions.
        send("join " + player).send("op " + player).c2s(player, new C2S.Hello(ProtocolV2.VERSION, "it"));
        return s2c(player, S2C.Welcome.class);
    }

    /** The next frame of this type sent to the player, ticking while it has not come. */
    <T extends S2C> T s2c(String player, Class<T> type) {
        String prefix = "s2c " + player + " ";
        // Lines that are not valid frames decode to null and never match. This overload waits
        // through expect alone and sends no tick.
        String line = expect(l -> l.startsWith(prefix) && type.isInstance(decode(l.substring(prefix.length()))));
        return type.cast(decode(line.substring(prefix.length())));
    }

    /** The next frame of this type to the player that matches, ticking while it has not come (answers made off the server thread). */
    <T extends S2C> T s2c(String player, Class<T> type, Predicate<? super T> match) {
        String prefix = "s2c " + player + " ";
        Predicate<String> line = l -> l.startsWith(prefix) && decode(l.substring(prefix.length())) instanceof S2C m
                && type.isInstance(m) && match.test(type.cast(m));
        // Up to 600 rounds of one tick and a 20 ms pause while no untaken line matches; setting i
        // to 600 ends the loop once one does. The final expect takes that line, or waits up to
        // WAIT_MILLIS more if the rounds ran out.
        for (int i = 0; i < 600; i++) {
            synchronized (out) {
                for (int j = 0; j < out.size(); j++) if (!taken.get(j) && line.test(out.get(j))) i = 600;
            }
            if (i < 600) tick(1).pause();
        }
        return type.cast(decode(expect(line).substring(prefix.length())));
    }

    /**
     * 20 ms between ticks, giving answers made off the server thread time to reach the output.
     */
    private void pause() { java.util.concurrent.locks.LockSupport.parkNanos(20_000_000); }

    /**
     * Anything that is not valid hex or not a valid frame becomes null, so such lines simply fail
     * to match.
     */
    private static S2C decode(String hex) {
        try {
            return Codec.decodeS2C(HexFormat.of().parseHex(hex.trim()));
        } catch (ProtocolException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Stops the server and waits for it. */
    @Override public void close() throws InterruptedException {
        // Sends stop only to a live process, then gives it 30 seconds before killing it.
        if (process.isAlive()) send("stop");
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
