package dev.mivovex.server.platform;

import dev.mivovex.core.entity.EntityPlacement;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.transform.Orientation;

import java.util.function.Predicate;

/**
 * Places, restores, and removes entities on the platform's entity store.
 *
 * @param <E> the platform's entity handle
 */
public interface EntityPlacer<E> {

    /**
     * The outcome of placing or restoring one entity.
     *
     * @param entity  the spawned entity, or null when nothing placed
     * @param refused whether the spawn was refused
     */
    record Spawn<E>(E entity, boolean refused) {
    }

    /**
     * Place {@code snapshot} at {@code placed} under {@code orientation}.
     *
     * @param snapshot    the entity to materialize
     * @param placed      the destination placement
     * @param orientation the orientation to apply
     * @param allowed     gates each spawn
     * @return the spawn outcome
     */
    Spawn<E> place(EntitySnapshot snapshot, EntityPlacement.Placed placed, Orientation orientation, Predicate<E> allowed);

    /**
     * Re-admit an entity from its recorded {@code held} state.
     *
     * @param held    the recorded entity state
     * @param allowed gates the re-admit
     * @return the spawn outcome
     */
    Spawn<E> restore(EntityState held, Predicate<E> allowed);

    /**
     * Put an entity back from its recorded state; defaults to {@link #restore}.
     *
     * @param held    the recorded entity state
     * @param allowed gates the re-admit
     * @return the spawn outcome
     */
    default Spawn<E> putBack(EntityState held, Predicate<E> allowed) {
        // With no override, putting back uses exactly the same gate and returns the same outcome
        // as restore, including a null entity when nothing was placed. Override only when putting
        // back must behave differently from re-admitting.
        return restore(held, allowed);
    }

    /** Take back {@code entity} from the world. */
    void takeBack(E entity);

    /**
     * Take back {@code entity} with a reason; the default ignores the reason and calls {@link #takeBack(Object)}.
     *
     * @param entity the entity to take back
     * @param reason the reason
     */
    default void takeBack(final E entity, final String reason) {
        // This calls the one-argument overload, so it does not recurse. The reason is dropped
        // here, so an implementation that needs the reason must override this method.
        takeBack(entity);
    }

    /** Remove a live {@code entity} with its recorded {@code state}. */
    void remove(E entity, EntityState state);

    /** Entities placed — an observable counter for stats and tests. */
    long placed();

    /** Entities removed — an observable counter for stats and tests. */
    long removed();

    /** Entities stripped — an observable counter for stats and tests. */
    long stripped();

    /** Entities whose placement failed — an observable counter for stats and tests. */
    long failures();
}
