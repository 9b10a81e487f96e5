// Stand-in for Mojang's brigadier CommandContextBuilder: only what this mod calls; the game itself is not served here.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.HashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();
    private Command<S> command;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() { return source; }

    public Map<String, Object> getArguments() { return arguments; }

    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, new HashMap<>(arguments)); }
}
