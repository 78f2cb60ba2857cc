/*
 * Stores and restores block sections and the other deflated parts of history files. finish
 * deflates a Writer's bytes behind a raw-length prefix, and raw inflates such a body back,
 * insisting on exactly that length. encode builds a section's raw form and hands it to finish, and
 * decode reverses it through raw, checking every index against the palette and the cell count.
 * HistoryStore also uses finish and raw for its header and its entity changes.
 */
package dev.mivovex.core.history.store;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

// A stored body is the raw length as four big-endian bytes, then the raw bytes deflated.
// A block section's raw form is a palette of state texts, one varint per cell (palette
// index + 1, 0 where the section holds no cell), then the cells' block-entity data.
public final class SectionCodec {

    // Upper bound on a section's raw size when decoding.
    static final int SECTION_RAW_BYTES = 64 << 20;
    /**
     * Cap in UTF-8 bytes for a state text and for a block-entity type.
     */
    static final int MAX_STATE_TEXT = 32_768;
    /**
     * Cap on one block entity's NBT, 16 MiB.
     */
    static final int MAX_TILE_NBT = 16 << 20;

    private SectionCodec() {
    }

    public static byte[] finish(Bytes.Writer raw) {
        // A fresh Deflater for each call, released in the finally block because it holds native
        // memory.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(raw.array(), 0, raw.size());
        deflater.finish();
        // Starts at a quarter of the raw size; the writer grows if compression does worse than
        // that.
        Bytes.Writer out = new Bytes.Writer(64 + raw.size() / 4);
        byte[] chunk = new byte[8192];
        int size = raw.size();
        // The size prefix shares the first chunk with the first deflated bytes, so it needs no
        // separate write.
        chunk[0] = (byte) (size >>> 24);
        chunk[1] = (byte) (size >>> 16);
        chunk[2] = (byte) (size >>> 8);
        chunk[3] = (byte) size;
        int n = 4;
        try {
            while (true) {
                // Each pass fills the chunk from n onward and appends n bytes; n is 4 only on the
                // first pass and 0 after that.
                n += deflater.deflate(chunk, n, chunk.length - n);
                out.append(chunk, n);
                n = 0;
                // finish() above marks the end of input, so finished() turns true once every byte
                // has been deflated and flushed.
                if (deflater.finished()) {
                    return out.toByteArray();
                }
            }
        } finally {
            deflater.end();
        }
    }

    public static byte[] raw(byte[] body, int maxRawBytes) throws CorruptDataException {
        if (body.length < 4) {
            throw new CorruptDataException("Stored body of " + body.length + " bytes");
        }
        // Rebuilt big-endian; a set top bit gives a negative int, which is rejected next.
        int size = (body[0] & 0xFF) << 24 | (body[1] & 0xFF) << 16 | (body[2] & 0xFF) << 8 | body[3] & 0xFF;
        if (size < 0 || size > maxRawBytes) {
            throw new CorruptDataException("Raw size " + Integer.toUnsignedString(size) + " above " + maxRawBytes);
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(body, 4, body.length - 4);
            // The output is allocated at the checked size, so a stored size can never allocate
            // more than maxRawBytes.
            byte[] out = new byte[size];
            int n = 0;
            while (n < size) {
                int got = inflater.inflate(out, n, size - n);
                // No output while the stream has ended, has run out of input or wants a dictionary
                // means the body is shorter than its prefix claims; without this check the loop
                // would never end.
                if (got == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    throw new CorruptDataException("Stored body ends after " + n + " of " + size + " bytes");
                }
                n += got;
            }
            // One more byte must not come out, and no input may be left over.
            if (inflater.inflate(new byte[1]) != 0 || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new CorruptDataException("Stored body longer than its raw size " + size);
            }
            return out;
        } catch (DataFormatException e) {
            throw new CorruptDataException("Stored body does not inflate", e);
        } finally {
            inflater.end();
        }
    }

    /**
     * Palette indices are given in the order states first appear, scanning cells from index 0.
     */
    static byte[] encode(SectionBuffer section, HistoryStore.Codec codec) {
        Int2IntOpenHashMap index = new Int2IntOpenHashMap();
        List<String> palette = new ArrayList<>();
        int[] cells = new int[SectionBuffer.CELLS];
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            int state = section.get(i);
            // A negative state is an unset cell and stays 0 in cells.
            if (state < 0) {
                continue;
            }
            int p = index.getOrDefault(state, -1);
            if (p < 0) {
                p = palette.size();
                index.put(state, p);
                palette.add(codec.stateText(state));
            }
            // Shifted by one so that 0 can mean "no cell"; e.g. the first new state gets palette
            // slot 0 and is stored as 1.
            cells[i] = p + 1;
        }
        // Sized for about one varint byte per cell plus 32 bytes per palette text; the writer
        // grows if that is too little.
        Bytes.Writer raw = new Bytes.Writer(SectionBuffer.CELLS + 32 * palette.size());
        raw.varint(palette.size());
        for (String text : palette) {
            raw.utf(text);
        }
        for (int cell : cells) {
            raw.varint(cell);
        }
        Int2ObjectMap<BlockEntityData> tiles = section.tiles();
        raw.varint(tiles.size());
        for (Int2ObjectMap.Entry<BlockEntityData> tile : tiles.int2ObjectEntrySet()) {
            raw.varint(tile.getIntKey()).utf(tile.getValue().typeId()).bytes(tile.getValue().nbtBytes());
        }
        return finish(raw);
    }

    static SectionBuffer decode(byte[] body, HistoryStore.Codec codec, int dataVersion) throws CorruptDataException {
        Bytes.Reader in = new Bytes.Reader(raw(body, SECTION_RAW_BYTES));
        // A section cannot need more distinct states than it has cells.
        int[] palette = new int[in.varint(SectionBuffer.CELLS, "Palette size")];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = codec.state(in.utf(MAX_STATE_TEXT), dataVersion);
        }
        SectionBuffer section = new SectionBuffer();
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            // The bound palette.length allows 0 and every shifted index, and nothing larger.
            int cell = in.varint(palette.length, "Palette index");
            if (cell > 0) {
                section.set(i, palette[cell - 1]);
            }
        }
        int tiles = in.varint(SectionBuffer.CELLS, "Block entity count");
        for (int t = 0; t < tiles; t++) {
            // A cell index lies in 0 to CELLS - 1.
            int i = in.varint(SectionBuffer.CELLS - 1, "Block entity cell");
            String type = in.utf(MAX_STATE_TEXT);
            byte[] nbt = in.bytes(MAX_TILE_NBT);
            // Checked against the cells set above, so a block entity is accepted only on a cell
            // that holds a state.
            if (section.get(i) < 0) {
                throw new CorruptDataException("Block entity on an empty cell " + i);
            }
            section.setTile(i, codec.tile(type, nbt, dataVersion));
        }
        in.expectEnd();
        // encode's caller skips empty sections, so an empty one here is treated as damage.
        if (section.isEmpty()) {
            throw new CorruptDataException("Empty section stored");
        }
        return section;
    }
}
