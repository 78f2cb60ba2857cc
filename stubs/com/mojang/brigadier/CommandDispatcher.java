// Stand-in for Mojang brigadier: a small working parser and dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the input (without a leading slash) against the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(root, new StringReader(input), source, arguments);
        // Every failure gives this one message, whereas brigadier reports the kind and position of
        // the error.
        if (command == null) throw new StringReader(input).error("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        reader.skipWhitespace();
        if (!reader.canRead()) return node.getCommand();
        // Children are tried in order and the first to reach a command wins; brigadier prefers a
        // literal that matches the word.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader attempt = new StringReader(reader);
            try {
                Object value = child.parse(attempt);
                if (attempt.canRead() && !Character.isWhitespace(attempt.peek())) continue;
                Map<String, Object> deeper = new HashMap<>(arguments);
                deeper.put(child.getName(), value);
                Command<S> found = find(child, attempt, source, deeper);
                if (found != null) {
                    arguments.putAll(deeper);
                    return found;
                }
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // this child does not match; try the next one
            }
        }
        return null;
    }
}
