// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds sign text as tag data, not SignText objects as in Minecraft.
 */
public class SignBlockEntity extends BlockEntity {
    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
        data.put("front_text", emptyText());
        data.put("back_text", emptyText());
        data.putBoolean("is_waxed", false);
    }

    private static CompoundTag emptyText() {
        CompoundTag text = new CompoundTag();
        ListTag messages = new ListTag();
        for (int i = 0; i < 4; i++) messages.add(StringTag.valueOf("\"\""));
        text.put("messages", messages);
        text.putString("color", "black");
        text.putBoolean("has_glowing_text", false);
        return text;
    }
}
