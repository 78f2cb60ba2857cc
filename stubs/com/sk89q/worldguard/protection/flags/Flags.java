// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.protection.flags;

import java.util.List;

public final class Flags {
    public static final StateFlag BUILD = new StateFlag("build");
    public static final StateFlag BLOCK_PLACE = new StateFlag("block-place");
    public static final StateFlag BLOCK_BREAK = new StateFlag("block-break");

    /**
     * Only three flags exist here; other names give null.
     */
    public static StateFlag byName(String name) {
        for (StateFlag flag : List.of(BUILD, BLOCK_PLACE, BLOCK_BREAK)) {
            if (flag.getName().equalsIgnoreCase(name)) return flag;
        }
        return null;
    }
}
