// Stand-in for ApricityUI's Color: an ARGB colour value.
package com.sighs.apricityui.parser;

public class Color {
    private final int value;

    public Color(int argb) {
        this.value = argb;
    }

    public int getValue() {
        return value;
    }
}
