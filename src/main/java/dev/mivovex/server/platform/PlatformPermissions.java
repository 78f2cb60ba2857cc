package dev.mivovex.server.platform;

import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.PermissionService;

/**
 * A platform's full permission surface: the engine's {@link PermissionService} plus platform-only gates.
 *
 * @param <P> the platform player handle
 * @param <W> the platform world handle
 */
public interface PlatformPermissions<P, W> extends PermissionService<P, W> {

    /** Whether {@code perm} is denied to {@code player}. */
    boolean denied(P player, Perm perm);

    /** Whether {@code player} may write operator NBT. */
    boolean mayWriteOperatorNbt(P player);

    /** Whether operator NBT is denied to {@code player}. */
    boolean operatorNbtDenied(P player);
}
