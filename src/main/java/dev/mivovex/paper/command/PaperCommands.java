/*
 * Builds one Brigadier tree under the "mivovex" literal, gates each branch through allowed(), and
 * looks the edit host up through the supplier each time it is needed, so the same tree keeps
 * working as the host starts or stops. Fill, undo and redo turn their arguments into an engine
 * request and submit it with a listener that forwards progress to the player's client and logs the
 * result. Each then reports the job to the source, returning 1, or turns an EditRejected into a
 * failure message and returns 0.
 */
package dev.mivovex.paper.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mivovex.core.Box;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.net.ServerNet;
import dev.mivovex.mc.net.VersionReport;
import dev.mivovex.paper.DevExtras;
import dev.mivovex.paper.engine.PaperEditHost;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobResult;
import dev.mivovex.server.engine.JobTicket;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.RunOptions;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Paper command surface (Mojang-mapped) routed through the engine: fill,
 * undo and redo need {@link Perm#ADMIN}, the root needs {@link Perm#USE}.
 * Sources without a player need permission level 4; players are refused while
 * the host is not running.
 */
public final class PaperCommands {

    /**
     * Thrown as a CommandSyntaxException, so Brigadier reports it to the source the same way as an
     * argument error.
     */
    private static final SimpleCommandExceptionType NOT_RUNNING = new SimpleCommandExceptionType(Component.literal("The Mivovex engine is not running"));

    /**
     * Read on every check and execution rather than stored, because it yields null until the host
     * has started and again after shutdown.
     */
    private final Supplier<PaperEditHost> host;
    private final Optional<DevExtras> extras;

    public PaperCommands(Supplier<PaperEditHost> host, Optional<DevExtras> extras) {
        this.host = host;
        this.extras = extras;
    }

    /**
     * Called with each fresh dispatcher; the build context is what lets BlockStateArgument resolve
     * block names and properties. "version" has no requirement of its own, so anyone who passes
     * the root's USE check can run it.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("mivovex")
                .requires(source -> allowed(source, Perm.USE))
                .then(Commands.literal("fill")
                        .requires(source -> allowed(source, Perm.ADMIN))
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                                .executes(this::fill)))))
                .then(Commands.literal("undo")
                        .requires(source -> allowed(source, Perm.ADMIN))
                        .executes(c -> undoRedo(c, true)))
                .then(Commands.literal("redo")
                        .requires(source -> allowed(source, Perm.ADMIN))
                        .executes(c -> undoRedo(c, false)))
                .then(Commands.literal("version").executes(this::version));
        // Extras get the root builder before it is registered, so any branches they add are
        // registered with it.
        extras.ifPresent(dev -> dev.commands(root, host));
        dispatcher.register(root);
    }

    /** The live host, or the uniform not-running failure. */
    private PaperEditHost running(CommandSourceStack source) throws CommandSyntaxException {
        PaperEditHost running = host.get();
        if (running == null) throw NOT_RUNNING.create();
        return running;
    }

    /**
     * An ADMIN holder passes every node; a non-ADMIN node also passes with that node itself. For
     * example, a player with only USE passes the root and version, but fails fill, undo and redo.
     * Sources without a player skip the engine's permissions and use vanilla level 4.
     */
    private boolean allowed(CommandSourceStack source, Perm node) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return source.hasPermission(4);
        PaperEditHost running = host.get();
        // With no host, every player check fails, so no branch is usable by players until the
        // engine runs.
        if (running == null) return false;
        return running.engine().permissions().has(player, Perm.ADMIN)
                || (node != Perm.ADMIN && running.engine().permissions().has(player, node));
    }

    private int fill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // Fill needs a player, so a console source that passed allowed() at level 4 still fails
        // here with Brigadier's player-required error.
        ServerPlayer player = source.getPlayerOrException();
        BlockPos from = BlockPosArgument.getBlockPos(context, "from");
        BlockPos to = BlockPosArgument.getBlockPos(context, "to");
        BlockState state = BlockStateArgument.getBlock(context, "block").getState();
        // Copies the Minecraft positions into the core type, so the engine's Box carries no
        // Minecraft classes.
        Box box = Box.of(new dev.mivovex.core.BlockPos(from.getX(), from.getY(), from.getZ()),
                new dev.mivovex.core.BlockPos(to.getX(), to.getY(), to.getZ()));
        // The block state is reduced to its numeric id through Block.getId, so the pattern carries
        // only that id.
        OpSpec.Fill op = new OpSpec.Fill(box, new Pattern.Single(Block.getId(state)), CellMask.ANY);
        try {
            JobListener log = logging(player, "Fill");
            // A CommandSyntaxException from running() is not caught below; it reaches Brigadier as
            // the not-running failure.
            JobTicket ticket = running(source).service().run(player, op, RunOptions.DEFAULT, log);
            // Reports the job to the client as queued, with 0 of the estimated cells changed, as
            // soon as the ticket is issued.
            log.progress(ticket.jobId(), 0, ticket.estimatedCells(), Phase.QUEUED);
            Mivovex.LOG.info("Mivovex fill by {}: {} {} -> {} started, job {}, {} cells",
                    name(player), state, from.toShortString(), to.toShortString(),
                    ticket.jobId(), ticket.estimatedCells());
            source.sendSuccess(() -> Component.literal("Fill started: job " + ticket.jobId()), false);
            return 1;
        } catch (EditRejected e) {
            Mivovex.LOG.info("Mivovex fill by {} refused: {}", name(player), e.getMessage());
            source.sendFailure(Component.literal("Fill refused: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * The flag picks the service call and the word used in logs and chat; both directions use
     * SKIP_CONFLICTS.
     */
    private int undoRedo(CommandContext<CommandSourceStack> context, boolean undo) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String what = undo ? "Undo" : "Redo";
        try {
            JobListener log = logging(player, what);
            JobTicket ticket = undo ? running(source).service().undo(player, ConflictPolicy.SKIP_CONFLICTS, log)
                    : running(source).service().redo(player, ConflictPolicy.SKIP_CONFLICTS, log);
            log.progress(ticket.jobId(), 0, ticket.estimatedCells(), Phase.QUEUED);
            Mivovex.LOG.info("Mivovex {} by {} started: {} (job {})",
                    what.toLowerCase(), name(player), ticket.label(), ticket.jobId());
            source.sendSuccess(() -> Component.literal(what + ": " + ticket.label()), false);
            return 1;
        } catch (EditRejected e) {
            Mivovex.LOG.info("Mivovex {} by {} refused: {}", what.toLowerCase(), name(player), e.getMessage());
            source.sendFailure(Component.literal(what + " refused: " + e.getMessage()));
            return 0;
        }
    }

    /** The shared version diagnostic as chat lines. */
    private int version(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Passes the caller (null when no player), every online player, and whether the caller
        // counts as admin, which is decided by the same allowed() rule, so a level-4 console
        // counts as admin.
        String text = VersionReport.text(source.getPlayer(),
                source.getServer().getPlayerList().getPlayers(),
                allowed(source, Perm.ADMIN));
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Wraps the player's client listener. Progress passes through unchanged; on finish the result
     * is forwarded first and then logged with its changed and skipped counts. The label is used
     * only in the log.
     */
    private static JobListener logging(ServerPlayer player, String what) {
        JobListener client = ServerNet.jobListener(player);
        return new JobListener() {
            @Override
            public void progress(UUID job, long changed, long total, Phase phase) {
                client.progress(job, changed, total, phase);
            }
            @Override
            public void finished(JobResult result) {
                client.finished(result);
                Mivovex.LOG.info("Mivovex {} job {} finished: {}, {} changed, {} skipped (protected), {} skipped (conflicts)",
                        what.toLowerCase(), result.jobId(), result.outcome(), result.changed(),
                        result.skippedProtected(), result.skippedConflicts());
            }
        };
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }
}
