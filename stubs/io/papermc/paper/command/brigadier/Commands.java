// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.Set;

public interface Commands {
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
