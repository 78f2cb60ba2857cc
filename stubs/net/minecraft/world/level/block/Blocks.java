// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** The stand-in's fixed block list; state ids follow this order, air first. */
public final class Blocks {
    /**
     * Because the server registers many more blocks between them, every block after stone gets a
     * different state id here.
     */
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new SpreadingSnowyDirtBlock());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block BEDROCK = register("bedrock", new Block());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    public static final Block SAND = register("sand", new Block());
    public static final Block OAK_LOG = register("oak_log", new Block(BlockStateProperties.AXIS));
    public static final Block GLASS = register("glass", new Block());
    public static final Block TORCH = register("torch", new TorchBlock());
    public static final Block WALL_TORCH = register("wall_torch", new TorchBlock(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block OAK_STAIRS = register("oak_stairs", new Block(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.STAIRS_SHAPE, BlockStateProperties.WATERLOGGED));
    public static final Block CHEST = register("chest", new BaseEntityBlock(net.minecraft.world.level.block.entity.ChestBlockEntity::new, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CHEST_TYPE, BlockStateProperties.WATERLOGGED));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(BlockStateProperties.POWER));
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock(BlockStateProperties.ROTATION_16));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new SignBlock(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block ICE = register("ice", new Block());
    public static final Block OAK_SLAB = register("oak_slab", new Block(BlockStateProperties.SLAB_TYPE, BlockStateProperties.WATERLOGGED));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new WitherSkullBlock(BlockStateProperties.ROTATION_16));
    public static final Block WITHER_SKELETON_WALL_SKULL = register("wither_skeleton_wall_skull", new WitherSkullBlock(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new TripWireHookBlock());
    public static final Block TRIPWIRE = register("tripwire", new Block(BlockStateProperties.POWERED, BlockStateProperties.ATTACHED));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new StructureBlock());
    public static final Block VOID_AIR = register("void_air", new AirBlock());
    public static final Block CAVE_AIR = register("cave_air", new AirBlock());
    /**
     * Has no properties, unlike the server's leaves, and the wire and tripwire above also lack the
     * server's side-connection properties.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block());

    static {
        TORCH.item = item(new StandingAndWallBlockItem(TORCH, WALL_TORCH));
        OAK_SIGN.item = item(new SignItem(OAK_SIGN, OAK_WALL_SIGN));
        WITHER_SKELETON_SKULL.item = item(new StandingAndWallBlockItem(WITHER_SKELETON_SKULL, WITHER_SKELETON_WALL_SKULL));
        // Oak leaves are left out, so their asItem gives Item.AIR here, while the server has an
        // oak leaves item.
        for (Block b : new Block[] {STONE, GRASS_BLOCK, DIRT, BEDROCK, SAND, OAK_LOG, GLASS, OAK_STAIRS, CHEST, REDSTONE_WIRE,
                OAK_DOOR, ICE, OAK_SLAB, TRIPWIRE_HOOK, TRIPWIRE, STRUCTURE_BLOCK}) b.item = item(new BlockItem(b));
        WALL_TORCH.item = TORCH.item;
        OAK_WALL_SIGN.item = OAK_SIGN.item;
        WITHER_SKELETON_WALL_SKULL.item = WITHER_SKELETON_SKULL.item;
        net.minecraft.world.level.block.entity.BlockEntityType.getKey(net.minecraft.world.level.block.entity.BlockEntityType.SIGN);
    }

    /** Loads the block list (it loads once, on first use of any block). */
    public static void bootstrap() {}

    private static Block register(String id, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
        for (BlockState state : block.getStateDefinition().getPossibleStates()) Block.BLOCK_STATE_REGISTRY.add(state);
        return block;
    }

    private static Item item(BlockItem item) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(item.getBlock()), item);
    }
}
