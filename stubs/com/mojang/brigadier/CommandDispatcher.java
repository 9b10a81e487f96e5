// Stand-in for Mojang's brigadier CommandDispatcher: only what this mod calls; the game itself is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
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

    /**
     * A leading slash is stripped here, which brigadier's parse does not do. The first child in
     * insertion order whose branch reaches a command wins, whereas brigadier tries every matching
     * branch and keeps the best.
     */
    public ParseResults<S> parse(String input, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        context.withCommand(find(root, reader, source, context.getArguments(), true));
        return new ParseResults<>(context, new StringReader(input));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        Command<S> command = parse.getContext().getCommand();
        String input = parse.getReader().getString();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(parse.getContext().build(input));
    }

    private Command<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, boolean first) {
        if (!reader.canRead()) return first ? null : node.getCommand();
        if (!first) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value = null;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (!reader.getRemaining().startsWith(literal.getLiteral())) continue;
                reader.setCursor(start + literal.getLiteral().length());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    value = argument.getType().parse(reader);
                } catch (CommandSyntaxException | RuntimeException e) {
                    continue;
                }
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            Map<String, Object> branch = new HashMap<>(arguments);
            if (value != null) branch.put(child.getName(), value);
            Command<S> found = find(child, reader, source, branch, false);
            if (found != null) {
                arguments.putAll(branch);
                return found;
            }
        }
        return null;
    }
}
