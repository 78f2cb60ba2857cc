/*
 * Serves the clipboard protocol. Requests arrive on the server thread and are checked for
 * permission there. File reads, writes and encoding run through `later` on the single io executor,
 * and their results return via host.execute only to a player who is still online. A copy runs as
 * CopyWork on the host executor in time-bounded parts; it then stores the clipboard in Held and
 * marks it dirty. `flushSoon` saves dirty clipboards through a temporary file and `index`, while
 * `clipboard` reloads saved ones lazily. Uploads build up in `uploads` from StreamOpen through
 * StreamData to StreamEnd, where size and SHA-256 are checked. The edit service pastes through
 * `source`.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.biome.BiomeMapping;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.SourceBlocks;
import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.library.DataFixHook;
import dev.mivovex.server.library.Library;
import dev.mivovex.server.library.LibraryPathException;
import dev.mivovex.server.platform.LiveReader;
import dev.mivovex.server.platform.WorldBiomes;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WorldWriter;
import dev.mivovex.server.platform.WriteOptions;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player clipboards, the schematic library and the uploads pastes read. Requests arrive on the
 * server thread; files are read, written and encoded on the clipboard executor, and the answers go
 * back on the server thread. Clipboards are kept on disk (one file per player in {@code clipboards}
 * beside the library), so they last across restarts.
 *
 * @param <P> the platform's player type
 * @param <W> the platform's world type
 */
public final class ServerClipboards<P, W> {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /** What a player holds: the clipboard, and loaded assets and uploads by name. */
    private static final class Held {
        /**
         * Null until a copy finishes or a saved clipboard is read back.
         */
        Schematic clipboard;
        final Map<String, Schematic> assets = new HashMap<>();
        /**
         * Selection and generated uploads, keyed by the upload name; a second upload with the same
         * name replaces the first.
         */
        final Map<String, Schematic> selections = new HashMap<>();
        final Map<String, Schematic> generated = new HashMap<>();
    }

    /** An upload the client is sending. */
    private record Upload(StreamKind kind, int request, String name, long size, ByteArrayOutputStream bytes) { }

    private final EngineHost<P, W> host;
    private final Library library;
    private final ExecutorService io;
    private final DataFixHook fix;
    private final Path saved;
    private final Streams<P> streams;
    private final Map<UUID, Held> held = new HashMap<>();
    /**
     * Keyed by player, then by stream id; opening a used id again replaces that upload.
     */
    private final Map<UUID, Map<Integer, Upload>> uploads = new HashMap<>();
    /** Players whose clipboard changed since the last flush. */
    private final Set<UUID> dirty = new HashSet<>();
    /** Players with a clipboard on disk. */
    private final Set<UUID> index = ConcurrentHashMap.newKeySet();

    public ServerClipboards(EngineEditService<P, W> service, Library library, ExecutorService io, DataFixHook fix) {
        this.host = service.host();
        this.library = library;
        this.io = io;
        this.fix = fix;
        // The clipboards folder is a sibling of the library root, not inside it.
        this.saved = library.root().resolveSibling("clipboards");
        this.streams = new Streams<>(host::id);
        // Registers `source` so that pastes can read clipboards, assets and uploads.
        service.pasteSources(this::source);
    }

    public static ExecutorService newExecutor() {
        // One thread runs every file task in submission order, so successive saves of one player's
        // clipboard land in order. The daemon flag keeps the thread from holding the JVM open.
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Mivovex clipboards");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Where messages to players go; the network sets it when it is installed. */
    public void sender(BiConsumer<P, S2C> send) { streams.sender(send); }

    /** Reads which players have a clipboard on disk. */
    public void start() {
        io.execute(() -> {
            try (Stream<Path> files = Files.list(saved)) {
                files.forEach(f -> {
                    String name = f.getFileName().toString();
                    if (!name.endsWith(".schem")) return;
                    try {
                        // Strips the six characters of ".schem"; a file whose stem is not a UUID
                        // is skipped.
                        index.add(UUID.fromString(name.substring(0, name.length() - 6)));
                    } catch (IllegalArgumentException ignored) {
                        // not a clipboard
                    }
                });
            } catch (NoSuchFileException none) {
                // no clipboard saved yet
            } catch (IOException e) {
                LOG.warn("Mivovex: cannot read the saved clipboards in {} ({})", saved, e.toString());
            }
        });
    }

    /**
     * Writes the clipboards that changed since the last flush, off the server thread, and lets go of
     * what players who left held.
     */
    public void flushSoon() {
        // States and data version are taken on the server thread. Each task writes the Schematic
        // object captured now, so a newer copy made later does not change a save already queued.
        StateSpace states = host.states();
        int version = fix.dataVersion();
        for (UUID id : dirty) {
            Schematic clipboard = held.get(id).clipboard;
            later(() -> {
                Files.createDirectories(saved);
                Path file = saved.resolve(id + ".schem"), tmp = saved.resolve(id + ".schem.tmp");
                Files.write(tmp, clipboard.write(states, version));
                // Writing to a .tmp file and then moving it atomically means a reader finds either
                // the old file or the new one, never a partial one. `index` is updated only after
                // the move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                index.add(id);
                return null;
            }, null, e -> LOG.warn("Mivovex: saving the clipboard of {} failed ({})", id, e));
        }
        // Cleared after queueing; a write that fails is only logged and is not retried until the
        // clipboard changes again.
        dirty.clear();
        // What players who left held is let go; their clipboards are on disk.
        held.keySet().removeIf(id -> host.online(id) == null);
        uploads.keySet().removeIf(id -> host.online(id) == null);
        streams.forget(id -> host.online(id) == null);
    }

    /** Writes what is left, ends the streams and stops the executor. */
    public void shutdown() {
        // Queues the final saves before the executor stops taking tasks; tasks already queued
        // still run, and the wait lasts up to ten seconds.
        flushSoon();
        streams.clear();
        uploads.clear();
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) LOG.warn("Mivovex: the clipboard files did not finish writing");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- requests

    /** Copies the box from the player's world, a part each tick, into the clipboard. */
    public void handle(P player, C2S.Copy copy) {
        if (refused(player, copy.request())) return;
        Box box = copy.box();
        // Counted as long so large boxes cannot overflow before the limit check; the int cast at
        // submission comes after this check.
        long cells = (long) box.sizeX() * box.sizeY() * box.sizeZ();
        if (cells > host.config().limits.maxClipboardCells) {
            reject(player, copy.request(), RejectReason.TOO_LARGE, cells + " cells");
            return;
        }
        W world = host.world(player);
        if (box.min().y() < host.bottomY(world) || box.max().y() >= host.topY(world)) {
            reject(player, copy.request(), RejectReason.INVALID, "outside the build height");
            return;
        }
        // Shifting by 4 turns block coordinates into chunk coordinates; x from -1 to 17 covers
        // chunks -1, 0 and 1.
        for (int cx = box.min().x() >> 4; cx <= box.max().x() >> 4; cx++) {
            for (int cz = box.min().z() >> 4; cz <= box.max().z() >> 4; cz++) {
                if (!host.chunkLoaded(world, cx, cz)) {
                    reject(player, copy.request(), RejectReason.UNLOADED, "chunk " + cx + " " + cz);
                    return;
                }
            }
        }
        // Keys the work by UUID, so the result finds the player through `host.online` even after a
        // relog.
        host.executor().submit(new CopyWork(host.id(player), copy, world, (int) cells));
    }

    /** Streams the clipboard as {@link StreamKind#CLIPBOARD_PREVIEW}. */
    public void handle(P player, C2S.ClipboardPreview preview) {
        if (refused(player, preview.request())) return;
        // May read the saved file on this thread when the clipboard is not in memory.
        Schematic clipboard = clipboard(host.id(player));
        if (clipboard == null) {
            reject(player, preview.request(), RejectReason.ASSET_NOT_LOADED, "no clipboard");
            return;
        }
        // The body is encoded on the io executor, stamped with the current data version.
        encode(player, preview.request(), clipboard, StreamKind.CLIPBOARD_PREVIEW, "");
    }

    public void handle(P player, C2S.LibraryList list) {
        if (refused(player, list.request())) return;
        // Runs on the io executor; folders report size 0, and times are in epoch milliseconds.
        later(player, list.request(), () -> {
            List<S2C.LibraryListing.Entry> entries = new ArrayList<>();
            for (Path f : library.children(list.folder())) {
                boolean folder = Files.isDirectory(f);
                entries.add(new S2C.LibraryListing.Entry(f.getFileName().toString(), folder,
                        folder ? 0 : Files.size(f), Files.getLastModifiedTime(f).toMillis()));
            }
            return entries;
        }, (p, entries) -> streams.send(p, new S2C.LibraryListing(list.request(), list.folder(), entries)));
    }

    /** Reads a library schematic so pastes can use it as an asset. */
    public void handle(P player, C2S.AssetLoad load) {
        if (refused(player, load.request())) return;
        long maxCells = host.config().limits.maxClipboardCells;
        StateSpace states = host.states();
        // Reading and parsing run off the server thread. The asset is filed under its library path
        // only once the player is back on the server thread; a failure is refused as INVALID.
        later(player, load.request(), () -> Schematic.read(library.read(load.path()), states, fix, maxCells),
                (p, asset) -> {
                    held(host.id(p)).assets.put(load.path(), asset);
                    streams.send(p, new S2C.AssetLoaded(load.request(), load.path(), asset.size()));
                });
    }

    /** Streams a loaded asset, upgraded to the server's data version, as {@link StreamKind#ASSET_PREVIEW}. */
    public void handle(P player, C2S.AssetPreview preview) {
        if (refused(player, preview.request())) return;
        Held h = held.get(host.id(player));
        Schematic asset = h == null ? null : h.assets.get(preview.path());
        if (asset == null) {
            reject(player, preview.request(), RejectReason.ASSET_NOT_LOADED, preview.path());
            return;
        }
        encode(player, preview.request(), asset, StreamKind.ASSET_PREVIEW, preview.path());
    }

    /** Streams a library file as it is stored, as {@link StreamKind#SCHEM_FILE}. */
    public void handle(P player, C2S.SchemDownload download) {
        if (refused(player, download.request())) return;
        // Sends the stored bytes unchanged, with no parsing or upgrade.
        later(player, download.request(), () -> library.read(download.path()),
                (p, bytes) -> streams.open(p, StreamKind.SCHEM_FILE, download.request(), download.path(), bytes));
    }

    // ---- streams

    /** The client opens an upload: a library file, a selection or a generated body. */
    public void handle(P player, StreamOpen open) {
        // The first check that fails gives the abort message; later checks are skipped.
        String refusal = null;
        long max = library.settings().maxFileBytes();
        if (open.kind() != StreamKind.SCHEM_UPLOAD && open.kind() != StreamKind.SELECTION_UPLOAD
                && open.kind() != StreamKind.GENERATED_UPLOAD) refusal = "not an upload";
        else if (!host.permissions().has(player, Perm.CLIPBOARD)) refusal = RejectReason.NO_PERMISSION.name();
        else if (open.size() < 0 || open.size() > max) refusal = "size " + open.size() + " outside 0-" + max;
        else if (open.name().isEmpty()) refusal = "no name";
        else if (open.kind() == StreamKind.SCHEM_UPLOAD) {
            // Only library uploads carry a path, so only their names are checked by resolving them
            // against the library.
            try {
                library.resolve(open.name());
            } catch (LibraryPathException e) {
                refusal = e.getMessage();
            }
        }
        if (refusal != null) {
            streams.send(player, new StreamAbort(open.id(), refusal));
            return;
        }
        // Preallocates at most 1 MiB and lets the buffer grow past that for larger declared sizes.
        uploads.computeIfAbsent(host.id(player), k -> new HashMap<>()).put(open.id(), new Upload(open.kind(),
                open.request(), open.name(), open.size(), new ByteArrayOutputStream((int) Math.min(open.size(), 1 << 20))));
        // Grants credit for the whole declared size at once.
        streams.send(player, new StreamCredit(open.id(), open.size()));
    }

    public void handle(P player, StreamData data) {
        Map<Integer, Upload> mine = uploads.get(host.id(player));
        Upload upload = mine == null ? null : mine.get(data.id());
        // Data for an unknown or already closed stream id is ignored.
        if (upload == null) return;
        // Adds as long; data that would pass the declared size drops the upload and aborts the
        // stream.
        if (upload.bytes.size() + (long) data.bytes().length > upload.size) {
            mine.remove(data.id());
            streams.send(player, new StreamAbort(data.id(), "more than the " + upload.size + " bytes opened"));
            return;
        }
        upload.bytes.writeBytes(data.bytes());
    }

    /** The upload is whole: checked against its digest, read, and stored. */
    public void handle(P player, StreamEnd end) {
        Map<Integer, Upload> mine = uploads.get(host.id(player));
        // The upload is removed before the checks, so a failed end leaves nothing behind for that
        // id.
        Upload upload = mine == null ? null : mine.remove(end.id());
        if (upload == null) return;
        byte[] bytes = upload.bytes.toByteArray();
        // A wrong length and a wrong digest both get the same abort message.
        if (bytes.length != upload.size || !Sha256.of(bytes).equals(end.sha256())) {
            streams.send(player, new StreamAbort(end.id(), "sha256 mismatch"));
            return;
        }
        long maxCells = host.config().limits.maxClipboardCells;
        StateSpace states = host.states();
        later(player, upload.request, () -> {
            // Parses before storing, so a library file is written only when its bytes form a
            // readable schematic.
            Schematic body = Schematic.read(bytes, states, fix, maxCells);
            if (upload.kind == StreamKind.SCHEM_UPLOAD) library.write(upload.name, bytes);
            return body;
        }, (p, body) -> {
            Held h = held(host.id(p));
            (upload.kind == StreamKind.SCHEM_UPLOAD ? h.assets
                    : upload.kind == StreamKind.SELECTION_UPLOAD ? h.selections : h.generated).put(upload.name, body);
            streams.send(p, new S2C.AssetLoaded(upload.request, upload.name, body.size()));
        });
    }

    public void handle(P player, StreamCredit credit) { streams.credit(player, credit); }

    public void handle(P player, StreamAbort abort) {
        // An id that is not one of the outgoing streams is treated as an incoming upload and
        // dropped.
        if (!streams.abort(player, abort.id())) {
            Map<Integer, Upload> mine = uploads.get(host.id(player));
            if (mine != null) mine.remove(abort.id());
        }
    }

    // ---- pastes

    /** The source a paste reads: the clipboard, a loaded asset or an upload of the player. */
    SourceBlocks source(P player, OpSpec.PasteMany.Source source) throws EditRejected {
        if (!host.permissions().has(player, Perm.CLIPBOARD)) {
            throw new EditRejected(RejectReason.NO_PERMISSION, Perm.CLIPBOARD.node());
        }
        UUID id = host.id(player);
        Held h = held.get(id);
        // CLIPBOARD may read the saved file on this thread through `clipboard`.
        SourceBlocks found = switch (source.kind()) {
            case CLIPBOARD -> clipboard(id);
            case ASSET -> h == null ? null : h.assets.get(source.id());
            case SELECTION -> h == null ? null : h.selections.get(source.id());
            case GENERATED -> h == null ? null : h.generated.get(source.id());
        };
        if (found != null) return found;
        // A missing selection is refused as SELECTION_NOT_LOADED and every other missing source as
        // ASSET_NOT_LOADED; the detail is "no clipboard" when the source names no id.
        throw new EditRejected(source.kind() == OpSpec.PasteMany.Source.Kind.SELECTION
                ? RejectReason.SELECTION_NOT_LOADED : RejectReason.ASSET_NOT_LOADED,
                source.id() == null ? "no clipboard" : source.id());
    }

    // ---- helpers

    private Held held(UUID id) { return held.computeIfAbsent(id, k -> new Held()); }

    /** The clipboard in memory, else the one on disk, or null. */
    private Schematic clipboard(UUID id) {
        Held h = held.get(id);
        if (h != null && h.clipboard != null) return h.clipboard;
        if (!index.contains(id)) return null;
        // Reads synchronously on the calling thread. On failure the player is dropped from
        // `index`, so later calls return null without reading again.
        try {
            Schematic clipboard = Schematic.read(Files.readAllBytes(saved.resolve(id + ".schem")), host.states(), fix,
                    host.config().limits.maxClipboardCells);
            held(id).clipboard = clipboard;
            return clipboard;
        } catch (IOException e) {
            LOG.warn("Mivovex: cannot read the saved clipboard of {} ({})", id, e.toString());
            index.remove(id);
            return null;
        }
    }

    private boolean refused(P player, int request) {
        if (host.permissions().has(player, Perm.CLIPBOARD)) return false;
        reject(player, request, RejectReason.NO_PERMISSION, Perm.CLIPBOARD.node());
        return true;
    }

    private void reject(P player, int request, RejectReason reason, String detail) {
        streams.send(player, new S2C.Rejected(request, reason, detail));
    }

    private void encode(P player, int request, Schematic body, StreamKind kind, String name) {
        StateSpace states = host.states();
        int version = fix.dataVersion();
        // States and version are captured on the calling thread, and the encoding and stream
        // opening happen in `later`.
        later(player, request, () -> body.write(states, version), (p, bytes) -> streams.open(p, kind, request, name, bytes));
    }

    /** Runs {@code work} on the executor, then hands its result to the player on the server thread; a failure is refused as INVALID. */
    private <T> void later(P player, int request, Callable<T> work, BiConsumer<P, T> then) {
        // Holds the UUID rather than the player object, so a player who left gets nothing, and one
        // who relogged gets the result on their current object.
        UUID id = host.id(player);
        later(work, result -> {
            P p = host.online(id);
            if (p != null) then.accept(p, result);
        }, failure -> {
            P p = host.online(id);
            if (p != null) reject(p, request, RejectReason.INVALID, failure);
        });
    }

    /**
     * `done` may be null when nothing needs to run afterwards; `failed` must not be. Both
     * callbacks run through host.execute, except when the executor refuses the task, in which case
     * `failed` runs at once on the calling thread.
     */
    private <T> void later(Callable<T> work, Consumer<T> done, Consumer<String> failed) {
        try {
            io.execute(() -> {
                try {
                    T result = work.call();
                    if (done != null) host.execute(() -> done.accept(result));
                } catch (Exception e) {
                    // Some exceptions carry no message, so the exception's own text is used
                    // instead.
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    host.execute(() -> failed.accept(message));
                }
            });
        } catch (RejectedExecutionException e) {
            failed.accept("the server is stopping");
        }
    }

    /** Reads the copy's box into a new clipboard, as much as each part's time allows. */
    private final class CopyWork implements BrushWork {
        private final UUID owner;
        private final C2S.Copy copy;
        private final W world;
        private final int[] states;
        private final Int2ObjectOpenHashMap<BlockEntityData> tiles = new Int2ObjectOpenHashMap<>();
        private final LiveReader reader;
        private WorldWriter live;
        private int next;

        CopyWork(UUID owner, C2S.Copy copy, W world, int cells) {
            this.owner = owner;
            this.copy = copy;
            this.world = world;
            this.states = new int[cells];
            this.reader = host.reader(world);
        }

        @Override public void run() {
            // Without a deadline each part stops only when it finishes or drops, so this loop ends
            // after one call.
            while (!runPart(Long.MAX_VALUE)) {
                // until done
            }
        }

        @Override public boolean runPart(long deadline) {
            if (!host.exists(world)) {
                dropped();
                return true;
            }
            Box box = copy.box();
            int sx = box.sizeX(), sz = box.sizeZ();
            StateSpace space = host.states();
            do {
                // Works in batches of 4096 cells between deadline checks, so each call reads at
                // least one batch even when the deadline has already passed.
                for (int end = Math.min(states.length, next + 4096); next < end; next++) {
                    // With a box 4 wide and 3 long, next = 5 gives x = min+1, z = min+1 and y =
                    // min+0.
                    int x = box.min().x() + next % sx, z = box.min().z() + next / sx % sz, y = box.min().y() + next / sx / sz;
                    if (!reader.isLoaded(x >> 4, z >> 4)) {
                        // A chunk that unloads mid-copy ends the work; the player's old clipboard
                        // stays in place.
                        dropped();
                        return true;
                    }
                    int state = reader.get(x, y, z);
                    states[next] = state;
                    // Only states flagged as block entities go on to ask the world for tile data.
                    if (!StateFlags.has(space.flags(state), StateFlags.BLOCK_ENTITY)) continue;
                    if (live == null) live = host.writer(world, new WriteOptions(false, null));
                    BlockEntityData tile = live.tile(x, y, z);
                    if (tile != null) tiles.put(next, tile);
                }
            } while (next < states.length && System.nanoTime() < deadline);
            // Returning false asks the caller to run another part later.
            if (next < states.length) return false;
            // Makes the anchor relative to the box's min corner; an anchor of (10,64,5) with a min
            // of (8,60,5) gives (2,4,0).
            BlockPos anchor = new BlockPos(copy.anchor().x() - box.min().x(), copy.anchor().y() - box.min().y(),
                    copy.anchor().z() - box.min().z());
            WorldBiomes biomes = copy.biomes() ? host.biomes(world) : null;
            Schematic clipboard = new Schematic(new BlockPos(sx, box.sizeY(), sz), anchor, states, tiles,
                    copy.entities() ? entities(host.entities(world), box) : List.of(),
                    biomes == null ? null : BiomeMapping.capture(new Region.Cuboid(box), box, host.bottomY(world), host.topY(world),
                            (qx, qy, qz) -> biomes.id(biomes.get(qx, qy, qz))));
            // Replaces the previous clipboard, and the next `flushSoon` saves it to disk.
            held(owner).clipboard = clipboard;
            dirty.add(owner);
            P player = host.online(owner);
            if (player != null) streams.send(player, new S2C.ClipboardReady(copy.request(), clipboard.size(), anchor));
            return true;
        }

        @Override public void dropped() {
            P player = host.online(owner);
            if (player != null) reject(player, copy.request(), RejectReason.UNLOADED, "the copied chunks unloaded");
        }

        /** The box's entities, relative to its min corner; one whose data cannot be placed back is left out. */
        private <E> List<EntitySnapshot> entities(WorldEntities<E> entities, Box box) {
            // Walks the box chunk by chunk and takes each entity relative to the min corner. A
            // null world entity source yields an empty list, and a snapshot that throws
            // IllegalArgumentException leaves that entity out.
            List<EntitySnapshot> taken = new ArrayList<>();
            if (entities == null) return taken;
            Region region = new Region.Cuboid(box);
            for (int cx = box.min().x() >> 4; cx <= box.max().x() >> 4; cx++) {
                for (int cz = box.min().z() >> 4; cz <= box.max().z() >> 4; cz++) {
                    for (E entity : entities.inRegion(region, EntityFilter.ALL, cx, cz)) {
                        try {
                            EntitySnapshot snapshot = entities.snapshot(entity, box.min());
                            if (snapshot != null) taken.add(snapshot);
                        } catch (IllegalArgumentException unplaceable) {
                            // left out of the clipboard
                        }
                    }
                }
            }
            return taken;
        }
    }
}
