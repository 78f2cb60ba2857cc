// Stand-in for Mojang brigadier: a small working parser and dispatcher.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }

    @Override public Object parse(StringReader reader) throws CommandSyntaxException {
        // Brigadier instead matches the literal characters at the cursor, restoring it on a
        // mismatch.
        String word = reader.readUnquotedString();
        if (!word.equals(literal)) throw reader.error("Expected '" + literal + "'");
        return literal;
    }
}
