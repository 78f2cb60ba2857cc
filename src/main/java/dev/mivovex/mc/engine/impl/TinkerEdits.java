/*
 * Applies two kinds of edit for a player: setting one block, optionally with sign text, and
 * changing attributes of one entity. Each edit first passes permission, range, loaded-chunk and
 * protection checks, throwing EditRejected with a reason at the first one that fails. The world is
 * changed only after every check has passed. A change that alters something is pushed to the edit
 * history as one undo step, with before and after snapshots. Block writes go through the host's
 * block writer on a one-cell section buffer; entity edits go through the entity's own saved NBT.
 */
package dev.mivovex.mc.engine.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.core.tinker.EntityView;
import dev.mivovex.core.tinker.SignText;
import dev.mivovex.mc.world.BlockWriter;
import dev.mivovex.mc.world.EntityWriter;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.mc.world.McTile;
import dev.mivovex.mc.world.WorldChecks;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.platform.WriteOptions;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Single-block sets (a sign's text with them) and attribute edits to one entity, each checked
 * against the player's permissions and the world's protection and kept as one undo step.
 */
final class TinkerEdits implements TinkerService<ServerPlayer> {

    private final EngineEditService<ServerPlayer, ServerLevel> edits;
    private final McHost host;

    TinkerEdits(EngineEditService<ServerPlayer, ServerLevel> edits, McHost host) {
        this.edits = edits;
        this.host = host;
    }

    /**
     * Checks run in order: permission, state id range and build limit (INVALID), a loaded chunk
     * (UNLOADED), protection (PROTECTED), and then expected, which must equal the live state's id.
     * If another change reached the cell after the client last saw it, the last check fails with
     * "the block changed".
     */
    @Override
    public void block(ServerPlayer player, dev.mivovex.core.BlockPos at, int expected, int replacement, SignText sign)
            throws EditRejected {
        allowed(player, Perm.TINKER);
        ServerLevel world = player.serverLevel();
        int x = at.x(), y = at.y(), z = at.z();
        if (replacement < 0 || replacement >= host.states().size() || !WorldChecks.inBuildLimit(world, x, y, z)) {
            throw new EditRejected(RejectReason.INVALID);
        }
        if (!WorldChecks.isChunkLoaded(world, x >> 4, z >> 4)) throw new EditRejected(RejectReason.UNLOADED);
        mayChange(player, world, x, y, z);
        BlockPos pos = new BlockPos(x, y, z);
        BlockState live = world.getBlockState(pos);
        if (Block.getId(live) != expected) throw new EditRejected(RejectReason.INVALID, "the block changed");
        BlockState now = host.states().state(replacement);
        McTile tile = null;
        // Sign text is allowed only when the replacement is a sign. Existing sign data is carried
        // over only when the live block is also a sign; a side with null text keeps its old value.
        // The waxed flag is written every time.
        if (sign != null) {
            if (!(now.getBlock() instanceof SignBlock block)) throw new EditRejected(RejectReason.INVALID, "not a sign");
            BlockEntity old = live.getBlock() instanceof SignBlock ? world.getBlockEntity(pos) : null;
            CompoundTag nbt = old == null ? new CompoundTag() : McTile.capture(old, world.registryAccess()).copyNbt();
            if (sign.front() != null) nbt.put("front_text", side(sign.front()));
            if (sign.back() != null) nbt.put("back_text", side(sign.back()));
            nbt.putBoolean("is_waxed", sign.waxed());
            // The block entity type id comes from a block entity the new sign block creates at
            // this position.
            tile = McTile.of(BlockEntityType.getKey(block.newBlockEntity(pos, now).getType()).toString(), nbt);
        }
        BlockWriter writer = host.writer(world, new WriteOptions(false, player.getUUID()));
        SectionBuffer cells = new SectionBuffer(), replaced = new SectionBuffer();
        // The edit is written as a single cell of the section that holds it, so the section key
        // uses the block coordinates shifted right by 4. For example, (35, 70, -1) is in section
        // (2, 4, -1).
        int i = SectionBuffer.index(x, y, z);
        cells.set(i, replacement);
        if (tile != null) cells.setTile(i, tile);
        long key = BlockBuffer.key(x >> 4, y >> 4, z >> 4);
        int changed = writer.write(key, cells, replaced);
        writer.finish();
        // A negative count means the write could not happen in an unloaded chunk. Zero means the
        // cell already held this state, so nothing is flushed and no history is recorded.
        if (changed < 0) throw new EditRejected(RejectReason.UNLOADED);
        if (changed == 0) return;
        edits.host().clientUpdates(world, viewer -> false).flush(key, false);
        BlockBuffer before = new BlockBuffer(), after = new BlockBuffer();
        before.set(x, y, z, replaced.get(i));
        before.setTile(x, y, z, replaced.tile(i));
        after.set(x, y, z, replacement);
        // The after snapshot takes its tile from the writer rather than from the one that was
        // built, so undo and redo restore what the writer reports for that cell.
        after.setTile(x, y, z, writer.tile(x, y, z));
        edits.historyService().push(player.getUUID(), "Set \u00b7 " + BuilderService.title(BuiltInRegistries.BLOCK.getKey(now.getBlock()).getPath()),
                host.worldId(world), new EditRecord(before, after));
    }

    /**
     * Builds one sign side's tag. Each line is stored as a JSON string literal, so the line Hi
     * becomes "Hi" with its quotes.
     */
    private static CompoundTag side(SignText.Side side) {
        CompoundTag text = new CompoundTag();
        ListTag messages = new ListTag();
        for (String line : side.lines()) messages.add(StringTag.valueOf(new JsonPrimitive(line).toString()));
        text.put("messages", messages);
        text.putString("color", side.color());
        text.putBoolean("has_glowing_text", side.glowing());
        return text;
    }

    /**
     * Needs both the TINKER and ENTITIES permissions, and the entity's current cell must pass
     * protection. Edits apply in list order, so a later Name or Toggle overwrites an earlier one.
     * Only the last Move is used.
     */
    @Override
    public EntityView entity(ServerPlayer player, UUID target, List<EntityEdit> changes) throws EditRejected {
        allowed(player, Perm.TINKER);
        allowed(player, Perm.ENTITIES);
        ServerLevel world = player.serverLevel();
        Entity entity = McEntities.find(world, target);
        if (entity == null || McEntities.kind(entity) == McEntities.Kind.NEVER) {
            throw new EditRejected(RejectReason.INVALID, "no such entity");
        }
        BlockPos cell = McEntities.cell(entity);
        mayChange(player, world, cell.getX(), cell.getY(), cell.getZ());
        // The entity itself is untouched until entity.load, which runs after the loop. A Move
        // rejected inside the loop therefore leaves no partial change behind.
        EntityState before = EntityWriter.live(entity);
        CompoundTag nbt = entity.saveWithoutId(new CompoundTag());
        EntityEdit.Move move = null;
        for (EntityEdit change : changes) {
            switch (change) {
                case EntityEdit.Name name -> {
                    if (name.name() == null) nbt.remove("CustomName");
                    else nbt.putString("CustomName", new JsonPrimitive(name.name()).toString());
                    nbt.putBoolean("CustomNameVisible", name.visible());
                }
                case EntityEdit.Toggle toggle -> nbt.putBoolean(key(toggle.flag()), toggle.on());
                case EntityEdit.Move m -> {
                    // Flooring puts negative coordinates in the right cell: x = -0.5 floors to
                    // cell -1, whereas an int cast would give 0. The target cell must pass the
                    // same build-limit, loaded and protection checks as a block edit.
                    int mx = (int) Math.floor(m.x()), my = (int) Math.floor(m.y()), mz = (int) Math.floor(m.z());
                    if (!WorldChecks.inBuildLimit(world, mx, my, mz)) throw new EditRejected(RejectReason.INVALID);
                    if (!WorldChecks.isChunkLoaded(world, mx >> 4, mz >> 4)) throw new EditRejected(RejectReason.UNLOADED);
                    mayChange(player, world, mx, my, mz);
                    move = m;
                }
            }
        }
        entity.load(nbt);
        // The move is applied after load, so the saved position in the tag does not override it.
        if (move != null) entity.moveTo(move.x(), move.y(), move.z(), move.yaw(), move.pitch());
        EntityState after = EntityWriter.live(entity);
        // History is recorded only when both snapshots exist and differ, so an edit list that
        // changes nothing adds no undo step.
        if (before != null && after != null && !before.equals(after)) {
            edits.historyService().push(player.getUUID(), "Change \u00b7 " + BuilderService.name(entity), host.worldId(world),
                    new EditRecord(new BlockBuffer(), new BlockBuffer(), List.of(new EntityChange(target, before, after))));
        }
        return view(entity);
    }

    /**
     * Maps each flag to its NBT boolean tag. view reads the flags back through this same mapping,
     * so both directions always agree.
     */
    private static String key(EntityEdit.Flag flag) {
        return switch (flag) {
            case GLOWING -> "Glowing";
            case NO_GRAVITY -> "NoGravity";
            case SILENT -> "Silent";
            case INVULNERABLE -> "Invulnerable";
            case NO_AI -> "NoAI";
            case INVISIBLE -> "Invisible";
        };
    }

    /** The entity's attributes as it now saves them. */
    private static EntityView view(Entity entity) {
        // Reads the flags and name back from a fresh save, so the view reflects what the entity
        // actually kept after load.
        CompoundTag nbt = entity.saveWithoutId(new CompoundTag());
        Set<EntityEdit.Flag> flags = EnumSet.noneOf(EntityEdit.Flag.class);
        for (EntityEdit.Flag flag : EntityEdit.Flag.values()) if (nbt.getBoolean(key(flag))) flags.add(flag);
        String name = null;
        // A name stored as a JSON string, or as an object with a text field, is reduced to its
        // plain text. Any other JSON, or text that does not parse, is returned exactly as stored.
        if (nbt.contains("CustomName")) {
            name = nbt.getString("CustomName");
            try {
                JsonElement json = JsonParser.parseString(name);
                if (json.isJsonPrimitive()) name = json.getAsString();
                else if (json.isJsonObject() && json.getAsJsonObject().has("text")) name = json.getAsJsonObject().get("text").getAsString();
            } catch (RuntimeException notJson) {
                // kept as stored
            }
        }
        return new EntityView(entity.getUUID(), McEntities.typeId(entity), entity.getX(), entity.getY(), entity.getZ(),
                entity.getYRot(), entity.getXRot(), name, nbt.getBoolean("CustomNameVisible"), flags);
    }

    private void allowed(ServerPlayer player, Perm perm) throws EditRejected {
        // The rejection carries the permission node, which lets the client see which node is
        // missing.
        if (!host.permissions().has(player, perm)) throw new EditRejected(RejectReason.NO_PERMISSION, perm.node());
    }

    private void mayChange(ServerPlayer player, ServerLevel world, int x, int y, int z) throws EditRejected {
        if (!BuilderService.mayChange(host, player, world, x, y, z)) throw new EditRejected(RejectReason.PROTECTED);
    }
}
