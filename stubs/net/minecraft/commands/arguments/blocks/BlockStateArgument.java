// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block id with optional properties: {@code minecraft:oak_stairs[facing=east,half=top]}. */
public class BlockStateArgument implements ArgumentType<BlockInput> {
    /**
     * The build context is ignored and blocks resolve through BuiltInRegistries, while Minecraft
     * looks them up through the context it is given.
     */
    public static BlockStateArgument block(CommandBuildContext context) { return new BlockStateArgument(); }

    public static BlockInput getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '[') reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) throw fail("Unknown block type '" + id + "'");
        Block block = BuiltInRegistries.BLOCK.get(key);
        BlockState state = block.defaultBlockState();
        // Only [properties] are read here, while Minecraft also takes a {nbt} block-entity tag
        // after them. Here that tag stays in the id and fails as an unknown block.
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            int from = reader.getCursor();
            while (reader.canRead() && reader.peek() != ']') reader.skip();
            if (!reader.canRead()) throw fail("Expected closing ] for block state properties");
            String body = reader.getString().substring(from, reader.getCursor());
            reader.skip();
            // A property given twice keeps its last value here, while Minecraft rejects the
            // duplicate.
            for (String pair : body.isBlank() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
                if (property == null || kv.length < 2) throw fail("Block " + key + " does not have property '" + kv[0].trim() + "'");
                state = with(state, property, kv[1].trim());
            }
        }
        return new BlockInput(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        T v = property.getValue(value).orElse(null);
        if (v == null) throw fail("Block " + state.getBlock() + " does not accept '" + value + "' for " + property.getName() + " property");
        return state.setValue(property, v);
    }

    private static CommandSyntaxException fail(String text) { return new SimpleCommandExceptionType(Component.literal(text)).create(); }
}
