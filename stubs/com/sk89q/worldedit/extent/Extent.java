// Stand-in for WorldEdit 7.3 (what WorldGuard queries take).
package com.sk89q.worldedit.extent;

public interface Extent {
}
