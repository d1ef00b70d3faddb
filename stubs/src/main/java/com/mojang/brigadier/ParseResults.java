// Stand-in for Mojang's brigadier ParseResults (host library): a parsed command line and its reader.
package com.mojang.brigadier;

/**
 * Holds no context or parse errors, unlike brigadier's.
 */
public class ParseResults<S> {
    private final StringReader reader;
    private final S source;

    public ParseResults(StringReader reader, S source) {
        this.reader = reader;
        this.source = source;
    }

    public StringReader getReader() {
        return reader;
    }
}
