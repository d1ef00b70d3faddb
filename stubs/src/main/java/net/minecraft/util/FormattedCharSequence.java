// Stand-in for Minecraft's FormattedCharSequence (host): text fed code point by code point to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: feeds the code points until the sink returns false; true if all were fed. */
    boolean accept(CodePointSink sink);

    /** Host side (forward without a style): the text's code points in order. */
    static FormattedCharSequence forward(String text) {
        return sink -> text.codePoints().allMatch(sink::accept);
    }

    @FunctionalInterface
    interface CodePointSink {
        /**
         * Code point only; Minecraft's sink also receives position and style.
         */
        boolean accept(int codePoint);
    }
}
