// Stand-in for Mojang's brigadier CommandDispatcher (host library): holds the command tree, parses and runs input.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns whatever node the root holds under that name after adding, where brigadier
        // returns the freshly built node itself.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Parses the whole input against the tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error",
                    input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** True when the first word of the input names a command this source may use. */
    public boolean knows(String input, S source) {
        String first = input.split(" ", 2)[0];
        CommandNode<S> child = root.getChild(first);
        return child != null && child.canUse(source);
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source,
                                Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            }
            reader.skip();
        }
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        // Literals are tried before arguments, as the host's parser prefers them.
        for (int pass = 0; pass < 2; pass++) {
            // The first child whose subtree parses to the end is taken; brigadier parses each
            // relevant child, keeps the best result and can follow redirects, which these stubs
            // lack.
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> attempt = new HashMap<>(arguments);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    }
                    if (!(child instanceof LiteralCommandNode)) {
                        attempt.put(child.getName(), value);
                    }
                    CommandNode<S> end = walk(child, reader, source, attempt);
                    arguments.putAll(attempt);
                    return end;
                } catch (CommandSyntaxException e) {
                    // A literal that does not match is no error of its own; a bad argument is.
                    if (!(child instanceof LiteralCommandNode) || reader.getCursor() > start) {
                        error = e;
                    }
                }
            }
        }
        if (error != null) {
            throw error;
        }
        reader.setCursor(start);
        throw CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Incorrect argument for command");
    }
}
