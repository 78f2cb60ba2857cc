package dev.mivovex.server.engine;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.core.tinker.EntityView;
import dev.mivovex.core.tinker.SignText;
import dev.mivovex.protocol.v2.RejectReason;

import java.util.List;
import java.util.UUID;

/**
 * Thin access to vanilla editing: a single-block set, and attribute edits to an entity.
 */
public interface TinkerService<P> {

    /** Set the block at {@code pos}, given the {@code expected} current state. */
    void block(P player, BlockPos pos, int expected, int replacement, SignText sign)
            throws EditRejected;

    /** Apply the edits to an entity. */
    EntityView entity(P player, UUID target, List<EntityEdit> edits) throws EditRejected;

    /**
     * Disabled tinkering: every call is rejected with {@link RejectReason#DISABLED}.
     */
    static <P> TinkerService<P> disabled() {
        // Each call builds a new stateless instance. Both methods throw before reading any
        // argument, so null arguments reach the same rejection.
        return new TinkerService<P>() {
            @Override
            public void block(P player, BlockPos pos, int expected, int replacement, SignText sign) throws EditRejected {
                throw new EditRejected(RejectReason.DISABLED);
            }
            @Override
            public EntityView entity(P player, UUID target, List<EntityEdit> edits) throws EditRejected {
                throw new EditRejected(RejectReason.DISABLED);
            }
        };
    }
}
