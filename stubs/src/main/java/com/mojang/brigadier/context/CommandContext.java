// Stand-in for Mojang's brigadier CommandContext (host library): the source and parsed arguments of one run.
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

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (clazz.isPrimitive() ? !wrap(clazz).isInstance(value) : !clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        V cast = (V) value;
        return cast;
    }

    private static Class<?> wrap(Class<?> primitive) {
        // Byte, short, char and void stay unwrapped here, so asking for them always fails the
        // check; brigadier wraps every primitive.
        return primitive == int.class ? Integer.class : primitive == float.class ? Float.class
                : primitive == double.class ? Double.class : primitive == long.class ? Long.class
                : primitive == boolean.class ? Boolean.class : primitive;
    }
}
