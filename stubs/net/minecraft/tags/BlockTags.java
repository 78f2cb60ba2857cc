// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The few block tags of the stand-in's block list. */
public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs"), DIRT = create("dirt"), DOORS = create("doors"),
            STAIRS = create("stairs"), SLABS = create("slabs"), ALL_SIGNS = create("all_signs"), REPLACEABLE = create("replaceable"),
            SCULK_REPLACEABLE = create("sculk_replaceable"), REPLACEABLE_BY_TREES = create("replaceable_by_trees"), FLOWERS = create("flowers"),
            SAPLINGS = create("saplings"), CROPS = create("crops"), LEAVES = create("leaves");
    /**
     * Each set holds only a few of the blocks Minecraft's tag files list; the leaves, flowers,
     * saplings, crops and replaceable_by_trees tags hold nothing here.
     */
    private static final Map<TagKey<Block>, Set<Block>> MEMBERS = Map.of(LOGS, Set.of(Blocks.OAK_LOG),
            DIRT, Set.of(Blocks.DIRT, Blocks.GRASS_BLOCK), DOORS, Set.of(Blocks.OAK_DOOR), STAIRS, Set.of(Blocks.OAK_STAIRS),
            SLABS, Set.of(Blocks.OAK_SLAB), SCULK_REPLACEABLE, Set.of(Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.SAND), ALL_SIGNS, Set.of(Blocks.OAK_SIGN, Blocks.OAK_WALL_SIGN),
            REPLACEABLE, Set.of(Blocks.AIR, Blocks.CAVE_AIR, Blocks.VOID_AIR, Blocks.WATER, Blocks.LAVA));

    private static TagKey<Block> create(String id) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id)); }

    public static boolean contains(TagKey<Block> tag, Block block) { return MEMBERS.getOrDefault(tag, Set.of()).contains(block); }
}
