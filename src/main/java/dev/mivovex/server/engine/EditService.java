package dev.mivovex.server.engine;

import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.S2C;

import java.util.List;
import java.util.UUID;

/**
 * The network's view of the engine: one method per client request.
 *
 * @param <P> the player model
 */
public interface EditService<P> {

    JobTicket run(P player, OpSpec spec, RunOptions options, JobListener listener) throws EditRejected;

    void beginStroke(P player, int strokeId, BrushSpec spec) throws EditRejected;

    DabOutcome dabs(P player, int strokeId, int seq, List<Dab> dabs);

    /** The client applied the server's predicted cells. */
    void predicted(P player);

    void endStroke(P player, int strokeId);

    JobTicket undo(P player, ConflictPolicy conflicts) throws EditRejected;

    JobTicket redo(P player, ConflictPolicy conflicts) throws EditRejected;

    /** Drop {@code steps} entries from the undo (or redo) stack. */
    JobTicket historyOverwrite(P player, boolean redo, int steps) throws EditRejected;

    boolean editingEnabled(P player);

    void builderPowers(P player, int powers);

    BuilderOutcome builderPlace(P player, C2S.BuilderPlace place);

    BuilderOutcome builderBreak(P player, C2S.BuilderBreak breaks);

    void builderDragEnd(P player, int dragId);

    S2C.NavigateResult navigate(P player, C2S.Navigate request);

    boolean cancel(P player, UUID jobId);
}
