// Stand-in for WorldEdit 7.3 (what WorldGuard queries take).
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {
    String getName();
}
