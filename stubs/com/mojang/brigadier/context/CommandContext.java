// Stand-in for Mojang's brigadier CommandContext: only what this mod calls; the game itself is not served here.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Byte, short and char are not boxed here, so asking for them always throws, while
        // brigadier maps all eight primitives to their wrappers.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz == double.class ? Double.class
            : clazz == float.class ? Float.class : clazz == boolean.class ? Boolean.class : clazz;
        if (!boxed.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        return (V) value;
    }
}
