/*
 * Declares, over the host's own player and world types, every service the engine draws from the
 * server it runs on. These are thread handoff and the tick counter, player and profile lookup,
 * world bounds, the border and loaded state, and per-world readers, writers, entities, biomes and
 * feature growth. Per-world services are obtained by passing a W. Write-side objects take a
 * WriteOptions for each pass.
 */
package dev.mivovex.server.platform;

import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.edit.NeighbourShapes;
import dev.mivovex.core.scatter.FeatureCatalog;
import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.core.state.StateSpace;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the engine asks of the server it runs on: players, worlds and their limits, and the
 * readers and writers of one world.
 *
 * @param <P> the platform's player type
 * @param <W> the platform's world type
 */
public interface Platform<P, W> {

    StateSpace states();

    PlatformPermissions<P, W> permissions();

    FluidTrailHook<W> fluidTrails();

    /** Runs a task on the server thread. */
    void execute(Runnable task);

    /** True while on the server thread. */
    boolean isOnThread();

    /** The server's tick counter. */
    int ticks();

    /**
     * The player's UUID; online(UUID) maps it back to a player while that player is online.
     */
    UUID id(P player);

    String name(P player);

    /**
     * The world the player is in.
     */
    W world(P player);

    /** The online player with this id, or null. */
    P online(UUID id);

    /** The online player with this name, or null. */
    P online(String name);

    /**
     * Looked up by id; empty rather than null when no profile is found.
     */
    Optional<Profile> knownProfile(UUID id);

    /**
     * Looked up by name; empty rather than null when no profile is found.
     */
    Optional<Profile> lookUpProfile(String name);

    /** Acknowledges the client's block changes up to {@code sequence}. */
    void acknowledge(P player, int sequence);

    /** Moves the player to the given position and rotation within its world. */
    boolean teleport(P player, double x, double y, double z, float yawDeg, float pitchDeg);

    Iterable<W> worlds();

    /** The world's stable id, e.g. {@code minecraft:overworld}. */
    String worldId(W world);

    /** A key equal for the same world across reloads of it. */
    Object worldKey(W world);

    /** Whether the world is still loaded. */
    boolean exists(W world);

    /** Inclusive. */
    int bottomY(W world);

    /** Exclusive. */
    int topY(W world);

    int bottomSection(W world);

    /** Exclusive. */
    int topSection(W world);

    /**
     * Build-limit test for a single cell; intersectsBuildLimit asks the same for any cell of a
     * box.
     */
    boolean inBuildLimit(W world, int x, int y, int z);

    boolean intersectsBuildLimit(W world, Box box);

    /** Whether the chunk is loaded; never loads it. */
    boolean chunkLoaded(W world, int cx, int cz);

    /**
     * Border test by x and z only; border gives the bounds themselves.
     */
    boolean insideBorder(W world, int x, int z);

    BorderBounds border(W world);

    /**
     * Reads the live world.
     */
    LiveReader reader(W world);

    /**
     * One writer per write pass: the options fix physics and the owner for every write it makes.
     */
    WorldWriter writer(W world, WriteOptions options);

    /** Update output to the world's players; those {@code predicting} get acknowledgements instead. */
    ClientUpdates clientUpdates(W world, Predicate<UUID> predicting);

    /** Relights one section after direct writes. */
    int relightSection(W world, int sx, int sy, int sz);

    /**
     * Per-world equality for block-entity data.
     */
    TileMatcher tileMatcher(W world);

    NeighbourShapes neighbourShapes(W world);

    /**
     * The wildcard hides the entity handle type, so a caller must capture it in a generic method
     * to pass handles back into the same WorldEntities.
     */
    WorldEntities<?> entities(W world);

    WorldBiomes biomes(W world);

    /**
     * Rules for this world; the overload without a world gives the global ones.
     */
    EntityRules entityRules(W world);

    /** The current global rules. */
    EntityRules entityRules();

    boolean knownEntityType(String typeId);

    /** Width and height of an entity type. */
    float[] entitySize(String typeId);

    /** Whether the data was read from the live world by the server (trusted). */
    boolean serverCaptured(BlockEntityData tile);

    /** Block-entity data as the client may send it: never trusted as server-captured. */
    BlockEntityData untrusted(BlockEntityData tile);

    /**
     * The order of features fixes the indices that FeatureGrowth.grow takes.
     */
    FeatureGrowth featureGrower(W world, List<FeatureCatalog.FeatureDef> features, boolean survive);

    int featureReach(FeatureCatalog.FeatureDef feature);

    int featureAbove(FeatureCatalog.FeatureDef feature);

    /**
     * Takes no feature, so it is the same for every feature, unlike featureReach and featureAbove.
     */
    int featureBelow();

    /**
     * Built for the given array of block states in this world.
     */
    ScatterPlanner.SurvivalCheck survivalCheck(W world, int[] blockStates);
}
